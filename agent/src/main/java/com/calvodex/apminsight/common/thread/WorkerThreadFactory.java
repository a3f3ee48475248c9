package com.calvodex.apminsight.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each pool thread after the given prefix and a running number, e.g. collector-1.
 */
public class WorkerThreadFactory implements ThreadFactory {

  private final String prefix;
  private final AtomicInteger threadCount = new AtomicInteger(1);

  public WorkerThreadFactory(String prefix){
    this.prefix = prefix;
  }

  @Override
  public Thread newThread(Runnable r){
    return new Thread(r, prefix + "-" + threadCount.getAndIncrement());
  }
}
