package com.lanlelor.android.gallery

/**
 * Gallery selection modes: images only, video only, or both.
 */
enum class GallerySelectEnum {
    Images, Video, All
}
