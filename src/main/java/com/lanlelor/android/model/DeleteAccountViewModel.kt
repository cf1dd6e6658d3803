/*
 * Asks the server to delete the account by calling the deleteUser cloud function with no
 * parameters, and reports through two LiveData streams. The first carries the call's Success or
 * Error result, and the second is true while the call runs. deleteAccount posts true, makes the
 * call on the IO dispatcher inside viewModelScope, posts the outcome and then posts false. It also
 * offers guid generation and matching through a RandomGuidGenerator that Hilt injects into the
 * field after construction.
 */
package com.lanlelor.android.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.utils.RandomGuidGenerator
import com.parse.ParseCloud
import com.parse.ParseException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class DeleteAccountViewModel @Inject constructor() : ViewModel() {


    @Inject
    lateinit var randomGuidGenerator: RandomGuidGenerator

    private val resultLiveData: MutableLiveData<ApiCallResult<HashMap<*, *>>> = MutableLiveData()
    private val deletingLiveData: MutableLiveData<Boolean> = MutableLiveData()

    val resultLiveData2: LiveData<ApiCallResult<HashMap<*, *>>>
        get() = resultLiveData

    fun deleteAccount() {
        deletingLiveData.postValue(true)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // Invoke the cloud function
                    val result = ParseCloud.callFunction<HashMap<*,*>>("deleteUser", HashMap<String, Any>())
                    resultLiveData.postValue(ApiCallResult.Success(result))
                } catch (e: ParseException) {
                    resultLiveData.postValue(ApiCallResult.Error(e))
                }
                // Reached after both the success path and the ParseException path, so the deleting
                // flag is turned off either way.
                deletingLiveData.postValue(false)
            }
        }
    }


    /**
     * Each read asks the generator for a new value.
     */
    val guid: String
        get() = randomGuidGenerator.generate()

    fun hasVariable(variable: String): Boolean {
        return randomGuidGenerator.matches(variable)
    }

    fun getDeletingLiveData(): LiveData<Boolean> {
        return deletingLiveData
    }
}
