/*
 * Reads a gist through the gist API and passes its first file's content, which is the encrypted
 * table, into the inherited decrypt-and-compare path.
 */
package me.ew.rdns.lib.rdm.provider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** 从 gist 的第一个文件拉取加密的 rdm */
public class GistRdmProvider extends WebRdmProvider {

  public static String GIST_API_URL = "https://api.github.com/gists/%s";

  public GistRdmProvider(String gistId, String key) {
    super(String.format(GIST_API_URL, gistId), key);
  }

  @Override
  protected String content(String body) {
    // An empty files object makes next() throw, and getLatest catches that and returns null.
    JsonObject files = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("files");
    return files.entrySet().iterator().next().getValue()
        .getAsJsonObject().get("content").getAsString();
  }
}
