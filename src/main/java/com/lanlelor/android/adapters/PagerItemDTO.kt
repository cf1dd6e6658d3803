package com.lanlelor.android.adapters

import com.parse.ParseObject

/**
 * One page of the home banner (BannerAdapter): the UserNotification it shows.
 */
data class PagerItemDTO(val notification: ParseObject)
