/*
 * Uploads the debug_log record store on a background thread while holding the SyncManager lock
 * named Send Debug Log. Without the lock it only alerts which operation is running. With the lock,
 * it reads every record as text, joins the records with newlines and posts them through a fresh
 * ServerConnection. The log is cleared only when the parsed status is neither 1 nor 999. The
 * owning SettingsScreen shows progress and alerts, and once the lock is held the finally block
 * hides progress, releases the lock and refreshes the owner on every path.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.memory.MemoryUtil;
import com.talnoro.device_protocol.ResponseParser;

import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

		final class SendDebugLogTask implements Runnable {
			
			private final SettingsScreen owner ;
			SendDebugLogTask( SettingsScreen owner) {
				this.owner = owner;
				
			}
			
			public void run() {
				SyncLock token = SyncManager.getInstance()
						.acquire("Send Debug Log");
				// Returning before the try keeps the finally block from releasing a lock this task
				// never got.
				if (token == null) {
					String currentOp = SyncManager
							.getInstance()
							.getCurrentOperation();
					owner.createAlert(
							currentOp
									+ " in progress. Please wait",
							4000);
					return;
				}

				ServerConnection connection = null;
				try {
					String path = RequestUrls
							.userDebugInfoQuery();
					// Passing true creates the store when absent, so a device without a log
					// reaches the empty branch instead of an exception.
					RecordStore log = RecordStore.openRecordStore("debug_log", true);
					RecordEnumeration re = log.enumerateRecords(null, null, false);
					// On an empty log this closes the store and returns early; the finally block
					// still dismisses the dialog and releases the token.
					if(!re.hasNextElement()) {
						log.closeRecordStore();
						owner.createAlert("Debug log is empty", 4000);
						return;
					}
					owner.showProgress("Send Debug Log",
							"Sending debug log file");
					StringBuffer sb = new StringBuffer();
					while (re.hasNextElement()) {
						byte[] recbyt = re
								.nextRecord();
						String recst = new String(recbyt);

						sb.append(recst).append("\n");
					}
					// Records "a" and "bc" give "a\nbc\n", five bytes.
					byte[] data = sb.toString().getBytes();
					// closed before the send, so that a failed send leaves it closed too
					log.closeRecordStore();
					connection = CommunicationFactory.create();
					String result = connection.postData(path, data);

					int status = ResponseParser.parseStatusCode(result);
					if (status == 1 || status == 999) {
						// The raw response becomes the exception message, and the catch path skips
						// clearing the log.
						throw new IOException(result);
					}
					
					Logger.clearLog();
					
					// the progress goes first: the screen it brings back would replace the alert
					owner.hideProgress();
					owner.createAlert("Log file sent successfully. Log cleared", 4000);
				} catch (Exception ex) {
					MidletScreen.logger.error(ex);
					owner.hideProgress();
					owner.showErrorAlert("Send failed." + ex.getMessage(),
							4000);
				} finally {
					owner.hideProgress();
					SyncManager.getInstance().release(
							"Send Debug Log", token);
					if (connection != null) {
						MemoryUtil.collect();
					}
					owner.refreshScreen();
				}

			}
		}
