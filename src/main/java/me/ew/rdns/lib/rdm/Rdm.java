/*
 * Holds one routing table as Gson fills it from JSON: a version, DNS servers, a system-first flag
 * and the records. Tables are ordered by version alone.
 */
package me.ew.rdns.lib.rdm;

import java.util.List;

/** 路由规则表, 版本高的为新 */
public class Rdm implements Comparable<Rdm> {

  private long version;

  /** 逗号分隔的 ipv4 dns 服务器 */
  private String dnsServer;

  /** -1 表示未设置, 0 否, 1 是 */
  private int systemFirst = -1;

  private List<RdmRecord> records;

  public long getVersion() {
    return version;
  }

  public String getDnsServer() {
    return dnsServer;
  }

  public int getSystemFirst() {
    return systemFirst;
  }

  public List<RdmRecord> getRecords() {
    return records;
  }

  @Override
  public int compareTo(Rdm other) {
    // A null other ranks below every table, so any parsed table counts as newer than no table.
    return other == null ? 1 : Long.compare(version, other.version);
  }
}
