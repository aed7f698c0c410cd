/*
 * Single callback through which a PlayRTCStatsReport is delivered.
 */
package com.weldano.playrtc.observer;

import com.weldano.playrtc.PlayRTCStatsReport;

public interface PlayRTCStatsReportObserver {
  
  /**
   * Stats Report 수신 콜백
   * 
   */
  public void onStatsReport(PlayRTCStatsReport statsReport);

  
}
