/*
 * Lets the user delete their account after typing a value that the view model accepts. Each edit
 * to the text field checks the value again and dims or restores the delete button. Tapping the
 * button with valid input opens a confirmation popup, and its left button asks the view model to
 * delete the account. The view model reports back through two LiveData streams, one for the loader
 * and one for the result. The result then leads to a logout or to an error popup.
 */
package com.lanlelor.android.basirly

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.activity.viewModels

import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.model.DeleteAccountViewModel
import com.lanlelor.android.raw.Errors
import com.lanlelor.android.raw.MpLanguages
import com.lanlelor.android.utils.ClickSpan
import com.lanlelor.android.utils.DegradeAlphaTouchListener
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.widgets.Popup
import com.onesignal.OneSignal
import com.parse.ParseUser

import dagger.hilt.android.AndroidEntryPoint

/**
 * With this Hilt form, the generated Hilt_DeleteAccountActivity supertype extends GeneralActivity.
 */
@AndroidEntryPoint(GeneralActivity::class)
class DeleteAccountActivity : Hilt_DeleteAccountActivity() {

  private val viewModel: DeleteAccountViewModel by viewModels()

  private lateinit var textInput: EditText

  /**
   * A failed call logs out straight away, without removing the email from OneSignal. A successful
   * call must carry a HashMap with a Boolean "hasError" entry, and an Int "errorCode" entry when
   * that flag is true.
   */
  private fun handleDeleteResult(parseResult: ApiCallResult<*>) {
    if (parseResult is ApiCallResult.Error) {
      logOut2(this, loader)
    } else {
      (parseResult as ApiCallResult.Success).data.let {
        val hashMap = it as HashMap<*, *>
        val hasError = hashMap["hasError"] as Boolean

        if (hasError) {
          val errorCode = hashMap["errorCode"] as Int
          // Only ErrorModifyingUserData keeps the user signed in and shows a popup. Any other
          // error code logs out, just as success does.
          if (errorCode == Errors.ErrorModifyingUserData.code()) {
            showErrorPopup(Errors.ErrorModifyingUserData.code())
          } else {
            logOut()
          }
        } else {
          logOut()
        }

      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_delete_account)
    val toolbar = supportActionBar
    if (toolbar != null) {
      toolbar.title = getString(R.string.delete_your_account)
      toolbar.setDisplayHomeAsUpEnabled(true)
    }
    val descriptionTextView: TextView = findViewById(R.id.delete_description)
    descriptionTextView.text = getString(R.string.deleting_your_account, viewModel.guid)
    textInput = findViewById(R.id.delete_account_variable)

    // The description link to the subscriptions page is added only when the app language is
    // Arabic.
    if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.id()) {
      ClickSpan.linkify(descriptionTextView, getString(R.string.linkify_text_google), false) {
          openSubscriptionsPage()
      }
    }
    val nextButton = findViewById<View>(R.id.delete_button)
    nextButton.setOnClickListener { onDeleteButtonClicked(it) }
    textInput.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
      // Opacity is only a visual cue, since the button stays clickable. onDeleteButtonClicked
      // checks the input again before it does anything.
      override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        if (isInputValid()) {
          nextButton.alpha = 1F
        } else {
          nextButton.alpha = 0.4f
        }
      }

      override fun afterTextChanged(editable: Editable) {}
    })
    // Both observers are bound to this activity's lifecycle, so results are delivered only while
    // it is active.
    viewModel.resultLiveData2.observe(this) { result ->
      accountIsDeleted(result)
    }
    viewModel.getDeletingLiveData().observe(this) { showLoader ->
      onShowLoader(showLoader)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Handle presses on the action bar menu items.
    if (item.itemId == android.R.id.home) {
      onBackPressed()
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * Opens the Play Store subscriptions page for this app.
   */
  private fun openSubscriptionsPage() {
    try {
      // The sku and package query parameters tell the Play Store page which subscription to show.
      val uri = "https://play.google.com/store/account/subscriptions?sku=" + getString(R.string.vip_subscription) + "&package=" + packageName
      // If no app can handle the VIEW intent, the ActivityNotFoundException is swallowed and
      // nothing happens.
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (anfe: ActivityNotFoundException) {
      /*no-op*/
    }
  }

  /**
   * Removes the email from One Signal then log out.
   */
  private fun logOut() {
    // The email is removed from OneSignal only when the current Parse user has one.
    if (ParseUser.getCurrentUser().email != null) {
      OneSignal.getUser().removeEmail(ParseUser.getCurrentUser().email)
    }
    logOut2(this, loader)
  }

  /**
   * The rule for valid input lives in the view model, which gets the field's current text.
   */
  fun isInputValid(): Boolean = viewModel.hasVariable(textInput.text.toString())

  /**
   * Shows or hides the loader.
   */
  private fun setLoaderVisible(showLoader: Boolean) {
    if (showLoader) {
      loader.show()
    } else {
      loader.hide()
    }
  }

  private fun onDeleteButtonClicked(button: View) {
    if (isInputValid()) {
      showConfirmPopup()
    }
  }

  /**
   * Shows the confirmation Popup.
   */
  fun showConfirmPopup() {
    val popup = Popup(this)
    popup.setPopupTitle(getString(R.string.sure_delete_account))
    popup.setLeftButtonText(getString(R.string.delete_account))
    // The delete button does not dismiss the popup. The loader and the result arrive later through
    // the observed LiveData.
    popup.leftButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
      override fun viewIsClicked(view: View) {
        super.viewIsClicked(view)
        viewModel.deleteAccount()
      }
    })
    popup.setRightButtonText(getString(R.string.cancel))
    popup.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
      override fun viewIsClicked(view: View) {
        super.viewIsClicked(view)
        popup.dismiss()
      }
    })
    popup.show()
  }

  /**
   * Happens when the response to [viewModel.deleteAccount()] is received.
   */
  private fun accountIsDeleted(result: ApiCallResult<*>) {
    handleDeleteResult(result)
  }

  /**
   * Show or hide the loader.
   */
  private fun onShowLoader(showLoader: Boolean) {
    setLoaderVisible(showLoader)
  }
}
