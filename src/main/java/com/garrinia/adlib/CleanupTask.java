/*
 * Runs on its own thread after each successful initialize, deleting entries older than 14 days
 * under the dialog cache, 30 days under the image directory and 7 days under the video thumbnail
 * directory; adlibConfig and context must be set before it starts.
 */
package com.garrinia.adlib;

import android.content.Context;

class CleanupTask implements Runnable {
  public AdlibConfig adlibConfig;

  public Context context;

  @Override
  public void run() {

    try {
      String dataDir = adlibConfig.getCacheDataDir(context);
      // 오래된 대화창 파일 정리
      String dlgDataDir = dataDir + "dlg";
      if (dataDir != null) {
        adlibConfig.cleanOldFiles(dlgDataDir, 14);
      }

      // 오래된 이미지 파일 정리
      String adDir = adlibConfig.getImageDir();
      if (adDir != null) {
        adlibConfig.cleanOldFiles(adDir, 30);
      }

      // 오래된 동영상 썸네일 정리
      String videoThumb = adlibConfig.getVideoThumbDir();
      if (videoThumb != null) {
        adlibConfig.cleanOldFiles(videoThumb, 7);
      }
    } catch (Exception ex) {
    }
  }
}
