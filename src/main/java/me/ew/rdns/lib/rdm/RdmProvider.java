package me.ew.rdns.lib.rdm;

/** rdm 的来源 */
public interface RdmProvider {

  /** 启动及手动刷新时是否拉取 */
  boolean refreshOnBoot();

  /** 定时刷新时是否拉取 */
  boolean refreshInterval();

  /** 返回比 current 新的 rdm, 没有或出错时返回 null */
  Rdm getLatest(Rdm current);
}
