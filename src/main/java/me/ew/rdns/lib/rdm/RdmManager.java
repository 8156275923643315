/*
 * Keeps the routing table that Rdns reads, holding it in memory and in an AES-encrypted cache
 * file, and refreshes it from configured providers. init() restores the last refresh time, loads
 * the cache, and starts a Timer that polls providers whose refreshInterval() is true.
 * loadRdmFromServer runs a one-off fetch on a single-thread executor against providers whose
 * refreshOnBoot() is true. Either refresh keeps the valid table that compareTo ranks highest,
 * replaces the current one, notifies the listener and rewrites the cache. Readers look up records
 * by hostname, the DNS server list and the system-first flag.
 */
package me.ew.rdns.lib.rdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.ew.rdns.lib.Constants;
import me.ew.rdns.lib.RdnsConfig;
import me.ew.rdns.lib.rdm.provider.GistRdmProvider;
import me.ew.rdns.lib.rdm.provider.WebRdmProvider;
import me.ew.rdns.lib.util.AESUtils;
import me.ew.rdns.lib.util.GsonUtils;
import me.ew.rdns.lib.util.Utils;

/**
 * <pre>
 *     路由规则表更新:
 *     责任链模式
 * </pre>
 */

public class RdmManager {

  /** 定时刷新rdm的间隔 */
  public static long SYNC_INTERVAL = TimeUnit.MINUTES.toMillis(60);

  /** 上次刷新rdm的时间，默认为0 */
  private long lastRefreshTime = 0;

  /** 本地最新rdm表 */
  private Rdm rdm;

  /**
   * Directory holding the cache file; ensureDir creates it during construction.
   */
  private String localRdmPath;

  private static final String CACHE_FILE_NAME = "rdm_cache.dat";

  private static final String KEY_REFRESH_TIME = "rdm_refresh_time";

  private SharedPreferences sp;

  /**
   * Gates syncRdm; it becomes true once loadLocalRdm finishes, whether the load succeeded or not.
   */
  private boolean isLocalRdmLoaded = false;

  /**
   * True while a one-off sync task runs; a request arriving in that time is dropped rather than
   * queued.
   */
  private volatile boolean isLoading = false;

  private List<RdmProvider> rdmProviders;

  private RdnsConfig rdnsConfig;

  /**
   * A single thread, so one-off syncs run one after another.
   */
  ExecutorService executor = Executors.newSingleThreadExecutor();

  public static RdmManager newInstance(Context context, RdnsConfig rdnsConfig) {
    return new RdmManager(context, rdnsConfig);
  }

  /**
   * Maps provider types "gist" and "web"; unknown types are logged and skipped. List order is the
   * order in which providers are queried.
   */
  private RdmManager(Context context, RdnsConfig rdnsConfig) {
    this.rdnsConfig = rdnsConfig;
    localRdmPath = rdnsConfig.getLocalRdmPath();
    sp = context.getSharedPreferences("rdns_rdm", Context.MODE_PRIVATE);
    rdmProviders = new ArrayList<>();

    for (RdnsConfig.ProviderConfig config : rdnsConfig.getProviderConfigList()) {
      switch (config.getType()) {
        case "gist":
          rdmProviders.add(new GistRdmProvider(config.getExtra1(), config.getKey()));
          break;
        case "web":
          rdmProviders.add(new WebRdmProvider(config.getExtra1(), config.getKey()));
          break;
        default:
          Log.e("rdns", "unknown provider type: " + config.getType());
          break;
      }
    }

    ensureDir();
  }

  /**
   * 初始化，必须先初始化
   */
  public void init() {
    try {
      // Must be read before startSyncInterval, which computes the first delay from it.
      lastRefreshTime = sp.getLong(KEY_REFRESH_TIME, 0);
      loadLocalRdm();
      startSyncInterval();
    } catch (Throwable e) {
      // ex: npe
      Log.e("rdns", "rdm manager init error", e);
    }
  }

  /**
   * Returns at once; the fetch runs on the executor.
   */
  public void loadRdmFromServer() {
    syncRdm();
  }

  /** 同步，应在init() 之后调用 */
  private void syncRdm() {
    if (!isLocalRdmLoaded) {
      Log.e("rdns", "you must call sync after local cache loaded");
      return;
    }

    if (isLoading) {
      Log.e("rdns", "you must call only one time for sync rdm");
      return;
    }

    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            isLoading = true;
            boolean shouldUpdateRefreshTime = false;
            try {
              Rdm newRdm = null;
              // Each provider's getLatest receives the current table. A candidate replaces newRdm
              // only when it is valid and compareTo ranks it above the one held so far.
              for (RdmProvider provider : rdmProviders) {

                if (!provider.refreshOnBoot()) {
                  continue;
                }
                // The refresh time is updated when at least one provider was eligible, even if its
                // fetch failed.
                shouldUpdateRefreshTime = true;
                synchronized (this) {
                  Rdm tmpRdm = provider.getLatest(rdm);
                  if (isValidRdm(tmpRdm) && tmpRdm.compareTo(newRdm) > 0) {
                    newRdm = tmpRdm;
                  }
                }
              }
              // Without a valid candidate the current table stays as it is.
              if (isValidRdm(newRdm)) {
                rdm = newRdm;
                notifyUpdateEvent();
                Log.i("rdns", "new rdm from server: " + rdm.getVersion());
                saveLocalRdm();
              }
            } catch (Throwable e) {
              Log.e("rdns", "error when sync rdm", e);
            } finally {
              updateRefreshTime(shouldUpdateRefreshTime);
              isLoading = false;
            }
          }
        });
  }

  /** 加载本地路由数据表到内存 */
  public void loadLocalRdm() {
    // Reads the whole file in 1024-char chunks, decrypts it with the fixed key and IV, and parses
    // JSON. A missing file, a failed decrypt or an empty table leaves rdm unchanged.
    try {

      File localRdmFile = new File(localRdmPath, CACHE_FILE_NAME);

      if (!localRdmFile.exists() || !localRdmFile.isFile()) {
        Log.i("rdns", "local rdm cache file does not exists");
        return;
      }

      FileReader fileReader = new FileReader(localRdmFile);

      char[] buffer = new char[1024];
      int len;
      StringBuilder sBuilder = new StringBuilder();
      while ((len = fileReader.read(buffer)) > 0) {
        sBuilder.append(buffer, 0, len);
      }
      fileReader.close();
      String cryptContent = sBuilder.toString();

      String plainContent =
          AESUtils.decryptToString(cryptContent, Constants.AES_KEY, Constants.AES_IV);

      Rdm rdmTmp = GsonUtils.getGson().fromJson(plainContent, new TypeToken<Rdm>() {}.getType());

      if (isValidRdm(rdmTmp)) {
        rdm = rdmTmp;
        Log.i("rdns", "init local rdm finished");
        notifyUpdateEvent();
      } else {
        Log.i("rdns", "init local rdm with null");
      }

    } catch (Throwable e) {
      /** 一定要catch住所有异常，不能让应用出错 */
      Log.e("rdns", "error when load local rdm cache", e);
    } finally {
      // Set in finally so one-off syncs are allowed even after a failed load.
      this.isLocalRdmLoaded = true;
    }
  }

  /** 将数据内存中的table数据保存到本地 */
  private synchronized void saveLocalRdm() {
    // The cache is Gson JSON, AES-encrypted and Base64-encoded, and it overwrites the old file.
    // Empty ciphertext leaves the previous file untouched.
    try {

      String plainContent = GsonUtils.getGson().toJson(rdm, new TypeToken<Rdm>() {}.getType());
      String cryptContent =
          AESUtils.encryptToBase64(plainContent, Constants.AES_KEY, Constants.AES_IV);

      if (cryptContent == null || cryptContent.isEmpty()) {
        return;
      }
      FileOutputStream outputStream = new FileOutputStream(new File(localRdmPath, CACHE_FILE_NAME));
      outputStream.write(cryptContent.getBytes());
      outputStream.flush();
      outputStream.close();
    } catch (Throwable e) {
      Log.e("rdns", "save local rdm error", e);
    }
  }

  /**
   * A table with no records counts as invalid and never replaces the current one.
   */
  private boolean isValidRdm(Rdm r) {
    return r != null && r.getRecords() != null && r.getRecords().size() > 0;
  }

  private void ensureDir() {
    try {
      File localRdmDir = new File(localRdmPath);
      if (!localRdmDir.exists()) {
        localRdmDir.mkdirs();
      }
    } catch (Throwable e) {
      Log.e("rdns", "ensure rdm dir error", e);
    }
  }

  /** 同步的定时器 */
  private TimerTask syncRdmTask =
      new TimerTask() {
        // Holds the class lock for the whole poll, so two scheduled runs cannot update the table
        // at once.
        @Override
        public void run() {
          /** 将这一段代码完全锁住，防止多线程更新 */
          synchronized (RdmManager.class) {
            try {
              Rdm newRdm = null;
              for (RdmProvider provider : rdmProviders) {

                if (!provider.refreshInterval()) {
                  continue;
                }

                Rdm tmpRdm = provider.getLatest(rdm);
                if (isValidRdm(tmpRdm) && tmpRdm.compareTo(newRdm) > 0) {
                  newRdm = tmpRdm;
                }
              }
              if (isValidRdm(newRdm)) {
                rdm = newRdm;
                notifyUpdateEvent();
                Log.i("rdns", "new rdm from server: " + rdm.getVersion());
                saveLocalRdm();
              }
            } catch (Throwable e) {
              Log.e("rdns", "sync rdm interval error", e);
            } finally {
              // Always recorded, even on failure, and persisted for the next start's initial
              // delay.
              updateRefreshTime(true);
            }
          }
        }
      };

  private void notifyUpdateEvent() {
    if (rdnsConfig != null && rdnsConfig.getRdnsListener() != null) {
      rdnsConfig.getRdnsListener().onRdmUpdate();
    }
  }

  /**
   * With a cached table refreshed 20 minutes ago, the first poll comes after 40 minutes; an
   * overdue refresh gives 0. With no table the first poll waits a full 60 minutes. Every later
   * poll comes SYNC_INTERVAL apart.
   */
  private void startSyncInterval() {
    long delay = 0;
    if (rdm != null) {
      delay = Math.max(lastRefreshTime + SYNC_INTERVAL - System.currentTimeMillis(), 0);
    } else {
      delay = SYNC_INTERVAL;
    }
    new Timer().schedule(syncRdmTask, delay, SYNC_INTERVAL);
  }

  /**
   * Only the query is lowercased, so stored hostnames match only if they are already lowercase. An
   * empty table gives null, while no matching record gives an empty list.
   */
  public List<RdmRecord> getRdm(String hostname, RdmRecord.TYPE type) {
    if (rdm == null || rdm.getRecords() == null || rdm.getRecords().isEmpty()) {
      return null;
    }
    List<RdmRecord> result = new ArrayList<>();

    String target = hostname.toLowerCase();
    for (RdmRecord record : rdm.getRecords()) {
      if (record.getType() == type && target.equals(record.getHostname())) {
        result.add(record);
      }
    }

    return result;
  }
  /**
   * 返回rdm表中指定域名的路由记录, 没有返回空
   */
  public List<RdmRecord> getRdm(String hostname) {

    // Unlike the typed overload, an empty table gives an empty list instead of null.
    if (rdm == null || rdm.getRecords() == null || rdm.getRecords().isEmpty()) {
      return Collections.emptyList();
    }

    List<RdmRecord> result = new ArrayList<>();

    String target = hostname.toLowerCase();

    for (RdmRecord record : rdm.getRecords()) {
      if (target.equals(record.getHostname())) {
        result.add(record);
      }
    }

    return result;
  }

  /**
   * 从rdm表中获取 dns服务器的 ip列表
   */
  public List<String> getDnsServers() {
    List<String> servers = new ArrayList<>();
    try {
      // Null means no server string is set. Otherwise entries are split on commas without
      // trimming, and those failing Utils.isIpV4 are dropped, which may leave the list empty.
      if (rdm == null || rdm.getDnsServer() == null || rdm.getDnsServer().isEmpty()) {
        return null;
      }
      String[] ips = rdm.getDnsServer().split(",");
      for (String ip : ips) {
        if (Utils.isIpV4(ip)) {
          servers.add(ip);
        }
      }
    } catch (Throwable e) {
      Log.e("rdns", "error when get dns servers", e);
    }
    return servers;
  }

  /**
   * 获取系统dns是否优先
   * @return -1 表示使用默认的
   */
  public int getSystemDnsFirst() {
     // -1 when no table is loaded; otherwise the table's own value is returned unchanged.
     if(rdm == null) {
       return -1;
     }
     return rdm.getSystemFirst();
  }


  /**
   * apply() writes SharedPreferences asynchronously; the in-memory value is updated at once.
   */
  private void updateRefreshTime(boolean update) {
    if (!update) {
      return;
    }
    try {
      lastRefreshTime = System.currentTimeMillis();
      sp.edit().putLong(KEY_REFRESH_TIME, lastRefreshTime).apply();
    } catch (Throwable e) {
      Log.e("rdns", "update refresh time error", e);
    }
  }
}
