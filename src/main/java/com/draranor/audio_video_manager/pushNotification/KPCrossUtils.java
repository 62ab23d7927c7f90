package com.draranor.audio_video_manager.pushNotification;

/**
 * The cross-promo helpers (getPkgAppsList for the push links) under this package's name.
 */
public class KPCrossUtils extends com.cyvirex.promolab.KPCrossUtils {
}
