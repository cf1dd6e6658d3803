/*
 * Holds one shared ProfFilter in a companion object, created on the first getFilter call and then
 * reused. resetFilters either clears its four call flags or replaces the whole filter.
 */
package com.lanlelor.android.model

import com.lanlelor.android.data.ProfFilter

abstract class ProfFilterPreserver {
        companion object{
            lateinit private var instance: ProfFilter

        fun getFilter(): ProfFilter {
                if (!::instance.isInitialized) {
                    instance = ProfFilter()
                }
                return instance
            }

            /**
             * true clears only the four call flags and keeps every other setting; false swaps in a
             * new ProfFilter. Call getFilter first, because instance must already exist.
             */
            fun resetFilters(forCalls: Boolean) {
                if (forCalls) {
                    instance.setFirstCallFilter(false)
                    instance.setSecondCallFilter(false)
                    instance.setThirdCallFilter(false)
                    instance.setFourthCallFilter(false)
                } else {
                    instance = ProfFilter()
                }
            }
        }
    }
