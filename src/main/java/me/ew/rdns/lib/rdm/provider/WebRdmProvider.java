/*
 * Downloads an encrypted routing table and decrypts it with AES, using the UTF-8 bytes of the key
 * string and a shared IV. It then parses the result with Gson and returns it only when its version
 * is above the current one. Subclasses override only content, which cuts the ciphertext out of the
 * response body. Every failure ends as a logged null.
 */
package me.ew.rdns.lib.rdm.provider;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import me.ew.rdns.lib.Constants;
import me.ew.rdns.lib.rdm.Rdm;
import me.ew.rdns.lib.rdm.RdmProvider;
import me.ew.rdns.lib.util.AESUtils;
import me.ew.rdns.lib.util.GsonUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 从 url 拉取加密的 rdm */
public class WebRdmProvider implements RdmProvider {

  private static final OkHttpClient CLIENT = new OkHttpClient();

  private final String url;

  private final String key;

  public WebRdmProvider(String url, String key) {
    this.url = url;
    this.key = key;
  }

  @Override
  public boolean refreshOnBoot() {
    return true;
  }

  @Override
  public boolean refreshInterval() {
    return true;
  }

  @Override
  public Rdm getLatest(Rdm current) {
    try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
      if (!response.isSuccessful()) {
        // A non-2xx status becomes an exception, so it takes the same logged-null path as a
        // network error.
        throw new IOException("http code " + response.code());
      }
      String plainContent =
          AESUtils.decryptToString(
              content(response.body().string()),
              key.getBytes(StandardCharsets.UTF_8),
              Constants.AES_IV);
      Rdm latest = GsonUtils.getGson().fromJson(plainContent, Rdm.class);
      // The version must be strictly higher, so an equal version gives null. With a null current,
      // compareTo returns 1 and any table wins.
      return latest != null && latest.compareTo(current) > 0 ? latest : null;
    } catch (Throwable e) {
      Log.e("rdns", "get rdm error from " + url, e);
      return null;
    }
  }

  /** 从响应中取出加密的 rdm */
  protected String content(String body) {
    return body;
  }
}
