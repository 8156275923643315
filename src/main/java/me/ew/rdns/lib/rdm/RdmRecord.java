/*
 * One rule of a routing table, read from JSON by Gson: a hostname, one of four types and a
 * payload.
 */
package me.ew.rdns.lib.rdm;

/** 路由规则表中的一条记录 */
public class RdmRecord {

  public enum TYPE { A, CNAME, RPL, PCT }

  private String hostname;

  private TYPE type;

  private String payload;

  public String getHostname() {
    return hostname;
  }

  public TYPE getType() {
    return type;
  }

  public String getPayload() {
    return payload;
  }
}
