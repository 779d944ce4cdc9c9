/*
 * Holds the ad library's process-wide settings in a lazily created singleton: the application
 * context, an in-memory preference cache that maps platform ids to names and platform names to
 * implementation class names, and the cache directories under the app's cache dir. initialize must
 * run with a context before the file and preference helpers can work; it reads the version code
 * and starts a background cleanup. fetchCampaigns drives the dialog flow on a worker thread. It
 * asks the server for dialog ids and calls downloadDialog for each one not yet stored; that calls
 * downloadDialogHtml, then loadDialog, which fetches m.html and writes the filled-in page as an
 * "ok" file. A failure along that path clears enabled.
 */
package com.garrinia.adlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrinia.adlib.platform.AdlibAdConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AdDialogManager;
import unnamed.AdLog;
import unnamed.AdPlatform;
import unnamed.AdScheduleManager;
import unnamed.FileDownloader;
import unnamed.HttpRequest;

public class AdlibConfig {
  /**
   * Shared cache of preference strings. "ad_class_<platform name>" keys hold implementation class
   * names, and "ad_aid_<platform name>" keys hold the numeric id as text; the constructor fills
   * the latter.
   */
  public final Hashtable<String, String> prefCache = new Hashtable<String, String>();
  private final static String videoThumbSubDir = "/video/thumb";
  private final static String adImageDirectoryName = "/image";
  /**
   * Platform ids are kept as strings so getPlatformName can switch on them. Ids 700–704 and 711
   * lie outside the 0–30 range that loadAidMapping walks.
   */
  private final static String AID_ADFIT = "0";
  private final static String AID_ADCUBE = "1";
  private final static String AID_ADMOB = "2";
  private final static String AID_CAULY = "3";
  private final static String AID_TAD = "4";
  private final static String AID_INMOBI = "6";
  private final static String AID_ADLIB = "7";
  private final static String AID_NAVER = "9";
  private final static String AID_MM = "10";
  private final static String AID_MOJIVA = "11";
  private final static String AID_ADWEAD = "12";
  private final static String AID_ADHUB = "13";
  private final static String AID_AROUNDERS = "14";
  private final static String AID_ADSQUARE = "15";
  private final static String AID_ADMIXER = "16";
  private final static String AID_MMEDIA = "20";
  private final static String AID_MOPUB= "21";
  private final static String AID_MOBCLIX= "22";
  private final static String AID_AMOAD = "23";
  private final static String AID_MEDIBAAD = "24";
  private final static String AID_MEZZO = "25";
  private final static String AID_GOOGLEMED = "26";
  private final static String AID_ADMOB_ECPM = "27";
  private final static String AID_UPLUSAD = "29";
  private final static String AID_AMAZON = "30";
  private final static String AID_MOBFOX = "31";
  private final static String AID_TNK= "32";
  private final static String AID_FACEBOOK	= "33";
  private final static String AID_CUSTOM0 = "700";
  private final static String AID_CUSTOM1 = "701";
  private final static String AID_CUSTOM2 = "702";
  private final static String AID_CUSTOM3 = "703";
  private final static String AID_CUSTOM4 = "704";
  private final static String AID_HOUSE = "711"; // 하우스 광고

  /**
   * Holds the application context, not an activity context, because initialize and setContext
   * store ctx.getApplicationContext(). Most file and preference helpers return early or fail while
   * it is null.
   */
  public Context context = null;
  public static AdlibConfig instance;
  /**
   * Set only at the end of a successful initialize, so a failed version lookup leaves it false and
   * the next call tries again.
   */
  public boolean initialized = false;
  public String serverUrl = null;
  /**
   * Cleared by failures in the dialog download path and restored only by enable(). fetchCampaigns
   * saves the campaign and dialog list only while it is still true.
   */
  public boolean enabled = true;
  /**
   * Stays -1 until initialize reads the package's version code, and is reset to -1 if that lookup
   * fails.
   */
  public int versionCode = -1;
  public int apiLevel = Build.VERSION.SDK_INT;
  /**
   * Path returned by getDataDir, kept once the directory is known to exist so later calls skip the
   * file system.
   */
  public String dataDirCache;

  /**
   * 플랫폼 타입
   */
  public enum Type {
    BANNER, INTERSTITIAL;

    /**
     * Returns a new array in declaration order on every call, so one caller can change its copy
     * without affecting others.
     */
    public static Type[] allValues() {
      return new Type[]{BANNER, INTERSTITIAL};
    }
  }

  /**
   * 콘텐츠 타입
   */
  public enum ContentType {
    ALL, VIDEO, IMAGE;

    /**
     * Like Type.allValues, builds a fresh array in declaration order on each call.
     */
    public static ContentType[] allValues() {
      return new ContentType[]{ALL, VIDEO, IMAGE};
    }
  }

  /**
   * startWith 조건으로 필터를 얻기위한 FilenameFilter 클래스
   */
  public class FileStartWithFilter implements FilenameFilter {
    private String fileName;

    @Override
    public boolean accept(File dir, String filename) {
      if (filename != null) {
        // indexOf(...) == 0 means the name begins with fileName. For example, with fileName
        // "img_", "img_12.png" is accepted and "a_img_.png" is not.
        return filename.indexOf(this.fileName) == 0;
      }
      return false;
    }

  }

  /**
   * Adlib 데이터 캐시 폴더 경로를 가져온다
   */
  public String getDataDir() {
    // Resolves <cache dir>/Adlib-data/ with a trailing slash, creating it if needed, so callers
    // append names directly, as in getDataDir() + "dlg/" + id + "/ok". It returns null when there
    // is no context, no cache dir, or the directory cannot be created, and caches only a
    // successful result.
    if (dataDirCache != null) {
      return dataDirCache;
    }

    if (context == null) {
      return null;
    }
    try {

      File cacheDirFile = context.getCacheDir();

      if (cacheDirFile == null) {
        return null;
      }

      String cacheDirPath = cacheDirFile.getAbsolutePath();
      String appCacheDir = cacheDirPath + "/Adlib-data/";
      File f = new File(appCacheDir);
      if (!f.exists()) {
        if (!f.mkdirs()) {
          dataDirCache = null;
          return null;
        }
      }

      dataDirCache = appCacheDir;
      return dataDirCache;

    } catch (Exception ex) {
    }
    return null;

  }

  /**
   * Appends the subdirectory to the path from AdPlatform and returns it through ensureDir. The
   * result is null when the base path lookup throws or the directory cannot be made.
   */
  public String getVideoThumbDir() {
    try {
      String dir = AdPlatform.getInstance().getDataDirPath(context) + videoThumbSubDir;
      return ensureDir(dir);
    } catch (Exception ex) {
      return null;
    }

  }

  /**
   * Same pattern as getVideoThumbDir, for the "/common" subdirectory.
   */
  public String getCommonDir() {
    try {
      String dir = AdPlatform.getInstance().getDataDirPath(context) + "/common";
      return ensureDir(dir);
    } catch (Exception ex) {
      return null;
    }
  }

  public final String getImageDir() {
    try {
      String dir = AdPlatform.getInstance().getDataDirPath(context) + adImageDirectoryName;
      return ensureDir(dir);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns dir unchanged when it exists or mkdirs creates it. It returns null when creation fails
   * or throws, and callers treat null as "no usable directory".
   */
  public final String ensureDir(String dir) {
    try {
      File root = new File(dir);

      if (!root.exists()) {
        if (!root.mkdirs()) {
          return null;
        } else {
          return dir;
        }
      } else {
        return dir;
      }
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * 필요한 초기화 진행
   */
  public void initialize(Context ctx) {
    // The context is refreshed even when already initialized, so a later call can replace a null
    // context.
    if (ctx != null) {
      this.context = ctx.getApplicationContext();
    }
    if (initialized) {
      return;
    }

    try {
      // A null ctx throws here. The catch turns that into versionCode -1 and an early return with
      // initialized still false.
      PackageManager pm = ctx.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
          PackageManager.GET_META_DATA);

      this.versionCode = pi.versionCode; // 매니패스트로 부터 현재 패키지의 버전 번호를 가져다가 저장해놓는다
    } catch (Exception ex) {
      this.versionCode = -1;
      return;
    }

    // The manifest check only logs a warning; a missing dialog activity does not stop
    // initialization.
    try {
      ActivityInfo[] ai = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
          PackageManager.GET_ACTIVITIES).activities;

      boolean hasDialogActivity = false;
      for (ActivityInfo item : ai) {
        if (item.name.equals("com.garrinia.adlib.AdlibDialogActivity")) {
          hasDialogActivity = true;
          break;
        }
      }

      if (hasDialogActivity == false) {
        AdLog.getInstance().debug(getClass(), "== Pay Attention!! ==");
        AdLog.getInstance().debug(getClass(),
            "ACTIVITY DECLARAITION IS MISSING!! check AndoridManifest.xml [com.garrinia.adlib.AdlibDialogActivity]");
        AdLog.getInstance().debug(getClass(), "== Pay Attention!! ==");
      }
    } catch (Exception ex) {
    }

    // Cleanup runs on its own thread so directory scans and deletes stay off the caller's thread.
    // It starts once per successful initialize.
    CleanupTask cleanupTask = new CleanupTask();
    cleanupTask.adlibConfig = this;
    cleanupTask.context = this.context;
    new Thread(cleanupTask).start();

    initialized = true;
  }

  /**
   * Pre-fills prefCache with the name-to-id entries before any lookup can happen.
   */
  public AdlibConfig() {
    loadAidMapping();
  }

  /**
   * AdlibConfig 인스턴스를 얻어오는 매소드 입니다.
   */
  public synchronized static AdlibConfig getInstance() {
    // Lazy singleton; synchronized so two threads cannot each create an instance.
    if (instance == null)
      instance = new AdlibConfig();
    return instance;
  }

  public void enable() {
    this.enabled = true;
  }

  public void setContext(Context ctx) {
    if (ctx != null) {
      this.context = ctx.getApplicationContext();
    }
  }

  /**
   * SharedPreference를 참조하여 광고 유형과 구현체를 매핑한다
   */
  public String getPlatformClass(String aid) {
    String className = null;
    AdLog.getInstance().debug(getClass(),
        "getPlatform - aid : " + aid + ",_m_context : "
            + this.context);
    try {
      // Ids "7", "-1" and "711" map straight to the built-in banner class, with no cache or
      // preference lookup.
      if (aid.equals("7"))
        return "com.garrinia.adlib.platform.banner.AdViewBanner";
      else if (aid.equals("-1"))
        return "com.garrinia.adlib.platform.banner.AdViewBanner";
      else if (aid.equals("711"))
        return "com.garrinia.adlib.platform.banner.AdViewBanner";

      // Other ids are looked up by platform name; for example, "700" gives the key
      // "ad_class_CUSTOM0". The cache wins over SharedPreferences, and a value read from
      // preferences is not copied back into the cache.
      String key = "ad_class_" + getPlatformName(aid);
      if (prefCache.containsKey(key)) {
        className = prefCache.get(key);
      } else {
        if (context == null) {
          // Without a context and without a cached value the result is "", the same as a missing
          // preference. A null aid also ends in "" through the catch.
          return "";
        }
        SharedPreferences pref = context.getSharedPreferences(
            "com.adlibr", Context.MODE_PRIVATE);
        className = pref.getString(key, "");
      }
    } catch (Exception ex) {
      return "";
    }
    return className;
  }

  public void bindPlatform(String aid, String cls) {
    // getPlatformClass looks classes up by platform name, so an id such as "2" is bound as "ADMOB".
    String name = getPlatformName(aid);
    saveAdClass(name.isEmpty() ? aid : name, cls);
  }

  /**
   * 광고 유형에 따른 스트링 값을 반환한다
   */
  public String getPlatformName(String aid) {
    // Unknown ids return "". A null aid throws NullPointerException from the string switch.
    String address = "";
    // Each matched case appends its name to the empty start value. For example, "10" yields "MM",
    // while "5" matches no case and stays empty.
    switch (aid) {
      case AID_ADFIT:
        address = address + "ADFIT";
        break;
      case AID_ADCUBE:
        address = address + "ADCUBE";
        break;
      case AID_ADMOB:
        address = address + "ADMOB";
        break;
      case AID_AMAZON:
        address = address + "AMAZON";
        break;
      case AID_MOBFOX:
        address = address + "MOBFOX";
        break;
      case AID_CUSTOM0:
        address = address + "CUSTOM0";
        break;
      case AID_CUSTOM1:
        address = address + "CUSTOM1";
        break;
      case AID_CUSTOM2:
        address = address + "CUSTOM2";
        break;
      case AID_CUSTOM3:
        address = address + "CUSTOM3";
        break;
      case AID_CUSTOM4:
        address = address + "CUSTOM4";
        break;
      case AID_ADMOB_ECPM:
        address = address + "ADMOBECPM";
        break;
      case AID_AMOAD:
        address = address + "AMOAD";
        break;
      case AID_MEDIBAAD:
        address = address + "MEDIBAAD";
        break;
      case AID_MEZZO:
        address = address + "MEZZO";
        break;
      case AID_GOOGLEMED:
        address = address + "GOOGLEMED";
        break;
      case AID_UPLUSAD:
        address = address + "UPLUSAD";
        break;
      case AID_MMEDIA:
        address = address + "MMEDIA";
        break;
      case AID_MOPUB:
        address = address + "MOPUB";
        break;
      case AID_MOBCLIX:
        address = address + "MOBCLIX";
        break;
      case AID_CAULY:
        address = address + "CAULY";
          break;
      case AID_TNK:
        address = address + "TNK";
        break;
      case AID_FACEBOOK:
        address = address + "FACEBOOK";
        break;
      case AID_TAD:
        address = address + "TAD";
        break;
      case AID_INMOBI:
        address = address + "INMOBI";
        break;
      case AID_ADLIB:
        address = address + "ADLIB";
        break;
      case AID_NAVER:
        address = address + "NAVER";
        break;
      case AID_MM:
        address = address + "MM";
        break;
      case AID_MOJIVA:
        address = address + "MOJIVA";
        break;
      case AID_ADWEAD:
        address = address + "SHALLWEAD";
        break;
      case AID_ADHUB:
        address = address + "ADHUB";
        break;
      case AID_AROUNDERS:
        address = address + "AROUNDERS";
        break;
      case AID_ADSQUARE:
        address = address + "ADSQUARE";
        break;
      case AID_ADMIXER:
        address = address + "ADMIXER";
        break;
      case AID_HOUSE:
        address = address + "HOUSE";
        break;
    }
    return address;
  }

  /**
   * 광고 클래스를 캐시와 SharedPreferences에 저장
   */
  public final void saveAdClass(String aid, String adcls) {
    try {
      // The cache is written first, so the class is usable in this process even with no context.
      // With a context, the value also goes to the "com.adlibr" preferences, the same file
      // getPlatformClass reads.
      prefCache.put("ad_class_" + aid, adcls);

      if (context == null)
        return;

      SharedPreferences pref = context.getSharedPreferences(
          "com.adlibr", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.putString("ad_class_" + aid, adcls);
      editor.apply(); // 비동기로 씀

    } catch (Exception ex) {
    }
  }

  /**
   * 광고 유형과 광고 이름 매핑
   */
  public final void loadAidMapping() {
    // 0~30번 aid에 대해 플랫폼 이름과 aid 매핑 정보를 저장한다
    for (int i = 0; i < 31; i++) {
      // For example, i = 10 stores "ad_aid_MM" → "10", while i = 5 has no name and is skipped.
      String platformName = getPlatformName(String.valueOf(i));

      if (platformName == null || platformName.isEmpty())
        continue;
      prefCache.put("ad_aid_" + platformName, String.valueOf(i));
    }
  }



  /**
   * path 아래에서 maxAgeDays일보다 오래된 파일을 삭제
   */
  public final void cleanOldFiles(String path, long maxAgeDays) {
    try {
      File f = new File(path);
      // Days are converted to milliseconds in long arithmetic: 14 days gives 14 × 86,400,000 =
      // 1,209,600,000 ms, and the cutoff is now minus that.
      long maxAgeMillis = maxAgeDays * 24 * 60 * 60 * 1000;
      long cutoffTime = new Date().getTime() - maxAgeMillis;
      if (f.exists()) {
        File[] files = f.listFiles();
        for (int i = 0; i < files.length; i++) {
          // Only direct children are compared. A child directory is judged by its own timestamp
          // and, when old, is removed with everything inside it.
          if (files[i].lastModified() <= cutoffTime) {
            AdLog.getInstance().debug(getClass(),
                "delete files[" + i + "]:" + files[i]);
            deleteRecursive(files[i]);
          } else {
            AdLog.getInstance().debug(getClass(),
                "skip files[" + i + "]:" + files[i]);
          }
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * delete 하위 파일까지 같이 삭제
   */
  public final void deleteRecursive(File fileOrDirectory) {
    try {
      // Children are deleted first because File.delete fails on a non-empty directory. Every
      // Throwable is swallowed, so one failure does not stop the caller's loop.
      if (fileOrDirectory.isDirectory())
        for (File child : fileOrDirectory.listFiles())
          deleteRecursive(child);

      fileOrDirectory.delete();
    } catch (Throwable ex) {

    }
  }

  /**
   * 전달 받은 파일 경로 위치에 텍스트 읽기
   */
  public String readFile(String path) throws IOException {
    File file = new File(path);
    // Reads the whole file into a buffer sized from its length and decodes it with the platform
    // default charset. A missing file throws to the caller.
    byte[] data = new byte[(int) file.length()];
    FileInputStream fis = new FileInputStream(path);
    fis.read(data);
    String s = new String(data);
    fis.close();
    return s;
  }

  /**
   * 전달 받은 파일 경로 위치에 텍스트 쓰기
   */
  public void writeFile(String path, String s) {
    try {

      File file = new File(path);
      // createNewFile does nothing if the file exists; the stream then overwrites it. Text is
      // encoded with the default charset, and errors are dropped silently.
      file.createNewFile();
      FileOutputStream fos = new FileOutputStream(file);
      fos.write(s.getBytes());
      fos.close();
    } catch (Exception ex) {
    }
  }

  public void fetchCampaigns(final String adlibKey, final String cmpId) {
    // serverUrl is captured now, so the campaign request uses the value at call time even if it
    // changes before the thread runs.
    final String url = serverUrl;
    try {
      // Network work runs on a new thread, and the downloadDialog calls for missing dialogs run
      // one after another on this same thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Uri.Builder params = AdPlatform.getInstance()
                .buildCommonParams(context);

            params.appendQueryParameter("key", adlibKey).appendQueryParameter(
                "dlg", cmpId);

            // Type "1" asks for the campaign's dialog ids, while downloadDialog uses type "2" for
            // one dialog's details.
            params.appendQueryParameter("type", "1");
            String json = HttpRequest.request(url, params,
                HttpRequest.Method.POST);
            if (json != null) {
              JSONObject jobj = new JSONObject(json);
              JSONObject data = jobj.getJSONObject("data");
              JSONArray dlgs = data.getJSONArray("dlgs");
              int len = dlgs.length();

              // dialog를 저장하거나 대화창 데이터를 체크한다
              for (int i = 0; i < len; i++) {
                // Each entry must be a string id. A dialog is fetched again when AdDialogManager
                // has no record of it or its ok marker file is missing.
                String dlg = (String) dlgs.get(i);

                // 대화창 캐시 데이터가 있는지 확인한다
                if (AdDialogManager.getInstance().getDialog(context, dlg) == null || !isDialogDownloaded(dlg)) {
                  // 대화창 다운로드를 진행한다
                  downloadDialog(adlibKey, dlg);
                }
              }

              // 대화창 데이터 정책 갱신
              if (enabled) {
                  // A failed downloadDialog above clears enabled, which stops the campaign id and
                  // the raw dlgs array text from being stored; refreshCache below still runs
                  // either way.
                  AdPlatform.getInstance().saveString(context, "campaign", adlibKey, cmpId);
                  AdPlatform.getInstance().saveString(context, "dialog", adlibKey, data.getString("dlgs"));
              }

              // 캐쉬의 데이터를 갱신함
              AdDialogManager.getInstance().refreshCache(context, adlibKey);
            } else {
              // A null response goes to the silent catch, so nothing is saved or refreshed.
              throw new Exception();
            }
          } catch (Exception ex) {

          }
        }
      }).start();
    } catch (Exception ex) {
    }
  }

  /**
   * Fetches one dialog's record synchronously. data.url gives the file list for
   * downloadDialogHtml, and data.dlg is stored through AdDialogManager. A network failure or null
   * response is logged, clears enabled and returns before any parsing.
   */
  public void downloadDialog(final String adlibKey, final String dlgId) {
    String json = null;
    try {
      Uri.Builder params = AdPlatform.getInstance().buildCommonParams(context);
      params.appendQueryParameter("key", adlibKey).appendQueryParameter(
          "dlg", dlgId);
      params.appendQueryParameter("type", "2");
      json = HttpRequest.request(serverUrl, params, HttpRequest.Method.POST);
      if (json == null) {
          throw new Exception();
      }
    } catch (Exception ex) {
      AdLog.getInstance().logException(getClass(), ex);
      this.enabled = false;
      return;
    }

    try {
      // Parse errors, a missing url or dlg field, and anything thrown by saveDialog all end in the
      // catch below, which clears enabled.
      JSONObject jobj = new JSONObject(json);
      JSONObject data = jobj.getJSONObject("data");
      downloadDialogHtml(adlibKey, dlgId, (String) data.get("url"));
      // 다운로드된 대화창 정보를 등록한다. The "ok" marker is written on the main thread once
      // m.html has arrived, and showMatchingDialog launches a dialog only after it exists.
      AdDialogManager.getInstance().saveDialog(context, dlgId, data.getString("dlg"));
    } catch (Exception ex) {

      try {
        AdLog.getInstance().logException(getClass(), ex);
        this.enabled = false;
      } catch (Exception inex) {
        AdLog.getInstance().logException(getClass(), inex);
        this.enabled = false;
      }
    }
  }

  /**
   * Posts the dialog id to downloadUrl and expects a JSON array of {id, url} entries for
   * loadDialog. A null response or any error clears enabled without logging.
   */
  public void downloadDialogHtml(final String adlibKey, String dlgId,
      String downloadUrl) {
    try {
      Uri.Builder params = new Uri.Builder()
          .appendQueryParameter("id", dlgId);
      String json = HttpRequest.request(downloadUrl, params,
          HttpRequest.Method.POST);
      if (json == null) {
          throw new Exception();
      }
      loadDialog(adlibKey, json, dlgId);
    } catch (Exception ex) {
        this.enabled = false;
    }
  }

  /**
   * 대화창 폴더가 dlg 폴더 안에 있는지 확인한다
   */
  private boolean isWithinDialogDir(String dlgId) {
    // Accepts only ids that resolve inside <data dir>/dlg. Both paths are made canonical and the
    // target must start with the base plus a separator, so "../common" and "." are both rejected.
    if (dlgId == null || dlgId.isEmpty()) {
      return false;
    }
    try {
      File base = new File(this.getDataDir() + "dlg").getCanonicalFile();
      File target = new File(base, dlgId).getCanonicalFile();
      return target.getPath().startsWith(base.getPath() + File.separator);
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * A dialog counts as downloaded only when its ok file exists. That file is written after m.html
   * is filled in, so a half-finished download reads as absent.
   */
  public boolean isDialogDownloaded(String dlgId) {
    if (!isWithinDialogDir(dlgId)) {
      return false;
    }
    String okFile = this.getDataDir() + "dlg/" + dlgId + "/ok";
    File f = new File(okFile);
    return f.exists();
  }

  public void loadDialog(final String adlibKey, final String json,
      final String dlgId) {
    try {
      AdLog.getInstance().debug(getClass(), "parseAndLoadDialog");

      // Checked before any directory is made, so an invalid id creates nothing on disk.
      if (!isWithinDialogDir(dlgId)) {
        throw new IOException("invalid dialog id: " + dlgId);
      }

      String baseDir = this.getDataDir() + "dlg/" + dlgId + "/";
      File baseDirFile = new File(baseDir);
      baseDirFile.mkdirs();
      // Parsed before the handler is built because the handler needs the array and its length to
      // replace placeholders.
      final JSONArray jarr = new JSONArray(json);
      final int len = jarr.length();
      // Bound to the main looper, so the success branch (file read, text replacement and ok file
      // write) runs on the main thread when a message reaches this handler, which is passed to
      // FileDownloader.
      Handler h = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          // 4: 다운로드 성공, -4: 다운로드 실패
          switch (msg.what) {
            case AdlibAdConstants.DIALOG_LOADING_SUCCESS:

              FileOutputStream fos = null;
              File okFileObj = null;
              try {
                // m.html을 읽어 치환한 뒤 ok 파일로 저장한다
                String html = AdlibConfig.this.readFile(baseDir
                    + "m.html");
                // Every entry's "#id#" placeholder is replaced with its url, m.html's own entry
                // included; for example, id "logo.png" replaces "#logo.png#".
                for (int i = 0; i < len; i++) {
                  JSONObject jobj = (JSONObject) jarr.get(i);

                  // #id# 자리를 url로 치환한다
                  String uid = (String) jobj.get("id");
                  String url = (String) jobj.get("url");
                  html = html.replace("#" + uid + "#", url);
                }

                // replace APPID
                if (adlibKey != null && !adlibKey.isEmpty()) {
                  html = html.replace("#APPID#", "" + adlibKey);
                }

                String udid = AdPlatform.getInstance().getUdid();

                Locale locale = AdlibConfig.this.context.getResources()
                    .getConfiguration().locale;
                String strLocale = locale.getLanguage();

                String customParam = "";

                // Builds "key=<key>&udid=<udid>&cc=<language>&dlg=<id>&ver=<version>", where only
                // the version is URL-encoded. The whole string replaces "##smart_banner##".
                customParam = customParam + "key=" + adlibKey;
                customParam = customParam + "&";

                // UDID
                customParam = customParam + "udid=" + udid;
                customParam = customParam + "&";

                // Language
                customParam = customParam + "cc=" + strLocale;
                customParam = customParam + "&";

                // Dialog
                customParam = customParam + "dlg=" + dlgId;
                customParam = customParam + "&";

                // SDK Version
                customParam = customParam + "ver="
                    + URLEncoder.encode(getAdlibSDKVersion(),
                    "utf-8");

                html = html.replace("##smart_banner##", customParam);

                // html 파일 저장
                okFileObj = new File(baseDir + "ok");
                // The ok file is written last. fos is nulled after close so the finally block does
                // not close it twice.
                okFileObj.createNewFile();
                fos = new FileOutputStream(okFileObj);
                fos.write(html.getBytes());
                fos.close();
                fos = null;

                // 대화창 로드 성공, 다운로드 완료 이벤트
                AdLog.getInstance().debug(getClass(),
                    "dialog DIALOG_LOADING_SUCCESS");
                // The scheduler is notified only after the ok file exists, so it sees a complete
                // dialog.
                AdScheduleManager.getInstance().onDialogsLoaded();

              } catch (Exception ex) {
                AdlibConfig.this.enabled = false;
                AdLog.getInstance().logException(getClass(), ex);
                // A partly written ok file is removed so isDialogDownloaded stays false and the
                // dialog is fetched again next time.
                if (okFileObj != null) {
                  try {
                    okFileObj.delete();
                  } catch (Exception inner_ex) {
                  }
                }

              } finally {
                if (fos != null) {
                  try {
                    fos.close();
                  } catch (Exception file_close_ex) {
                  }
                }
              }
              break;
            // Failure only logs: enabled is left as it is and no ok file appears.
            case AdlibAdConstants.DIALOG_LOADING_FAILED:
              // 대화창 구동 실패, 다운로드 오류
              AdLog.getInstance().debug(getClass(),
                  "dialog DIALOG_LOADING_FAILED");
              break;
            default:
              break;
          }
        }
      };

      for (int i = 0; i < len; i++) {
        // m.html 항목만 다운로드한다
        JSONObject jobj = (JSONObject) jarr.get(i);
        String uid = (String) jobj.get("id");
        String url = (String) jobj.get("url");

        // Only the m.html entry is downloaded; the other entries only supply replacement urls for
        // the handler.
        if (uid.equals("m.html")) {
          // 다운로드 url에 SDK 버전을 붙인다
          if (url.indexOf("?") < 0)
            url += "?";

          // The version goes after "?" or "&". "a/m.html" becomes "a/m.html?ver=1.0.2",
          // "a/m.html?x=1" becomes "a/m.html?x=1&ver=1.0.2", and "a/m.html?" gets "ver=1.0.2"
          // directly.
          if (url.lastIndexOf("?") == url.length() - 1)
            url += "ver=" + this.getAdlibSDKVersion();
          else
            url += "&ver=" + this.getAdlibSDKVersion();

          // The file is saved as baseDir + "m.html", the same path the handler reads back.
          new FileDownloader().download(url, baseDir + uid, h);
        }
      }
    } catch (Exception ex) {
      // Any failure before the download starts, including an invalid id, is logged and clears
      // enabled.
      AdLog.getInstance().logException(getClass(), ex);
      this.enabled = false;
    }
  }

  /**
   * 저장된 대화창의 ok 파일 내용을 읽어들인다
   */
  public String readDialogContent(String dlgId) {
    // Returns "" for an invalid id or an unreadable file. Otherwise each line is prefixed with
    // "\n", so lines "a" and "b" come back as "\na\nb".
    StringBuilder data = new StringBuilder();
    if (!isWithinDialogDir(dlgId)) {
      return data.toString();
    }
    try {
      String file = this.getDataDir() + "dlg/" + dlgId + "/ok";
      FileReader fr = new FileReader(file);
      BufferedReader br = new BufferedReader(fr);

      String line = null;
      while ((line = br.readLine()) != null) {
        data.append("\n").append(line);
      }

      br.close();
      fr.close();
    } catch (Exception ex) {
    }
    return data.toString();
  }

  /**
   * 전달 받은 context의 Adlib 데이터 캐시 폴더 경로를 가져온다
   */
  public String getCacheDataDir(Context context) {
    // Uses the same path rule as getDataDir, but for the given context and without reading or
    // setting dataDirCache.
    if (context == null)
      return null;
    try {

      File cacheDirFile = context.getCacheDir();

      if (cacheDirFile == null) {
        return null;
      }

      String cacheDirPath = cacheDirFile.getAbsolutePath();
      String appCacheDir = cacheDirPath + "/Adlib-data/";
      File f = new File(appCacheDir);
      if (!f.exists()) {
        if (!f.mkdirs()) {
          return null;
        }
      }

      return appCacheDir;

    } catch (Exception ex) {
    }

    return null;
  }

  /**
   * SDK 버전을 반환한다
   */
  public String getAdlibSDKVersion() {
    // This version string goes both into the m.html download URL and into the ver parameter
    // written into the page.
    return "1.0.2";
  }

}
