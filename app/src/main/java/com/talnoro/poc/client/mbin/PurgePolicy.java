package com.talnoro.poc.client.mbin;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.debug.Logger;

import java.util.Date;

public final class PurgePolicy {

  public PurgePolicy( ) {
    Logger.getLogger("Gen");
  }

  public final boolean shouldPurge(BinItem item) {
    // The pinned flag is tested as a bit, so a combined value such as 20 is pinned too; the
    // others are compared for equality.
    final boolean pinned = (item.getFlags() & 4) != 0;
    if (pinned) return false;
    final boolean deleted = item.getFlags() == 8;
        
    final Date dateDownloaded = item.getMediaEntry().getModified();
    // No download date makes daysOld negative, so such an item only expires when the setting is
    // negative. Example: downloaded 3 days ago gives 259200000 / 86400000 = 3, expired when the
    // setting is 3 or less.
    final long timestampDownload = dateDownloaded == null ? Long.MAX_VALUE : dateDownloaded.getTime();
    final long now = System.currentTimeMillis();
    // 86400000 ms per day
    final long daysOld = (now - timestampDownload)/86400000L;
    final long minDaysOld = Settings.getLong("mxLocItemAg");
    final boolean expired = daysOld >= minDaysOld;
        
    final boolean played = item.getFlags() == 16;
        
    return deleted ||played ||expired ;
  }
}
