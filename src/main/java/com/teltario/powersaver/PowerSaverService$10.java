/*
 * Asks the server at baseUrl for a version number for each entry of listVersionFileNames and
 * compares it with the number stored under the same key in the powersaver_xml preferences. Any
 * file that is newer is marked in listVersions. The result goes on through updateHandler: message
 * 1 is sent when any file changed. A failed request increments the shared requestCount and queues
 * message 0 after retryDelayMillis, and the check stops once the count has reached 2. The download
 * runnable in PowerSaverService$11 reads the listVersions slots and extraPrefs set here.
 */
package com.teltario.powersaver;

import android.content.Context;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class PowerSaverService$10
  implements Runnable
{
  final PowerSaverService service;

  PowerSaverService$10(PowerSaverService powerSaverService)
  {
    service = powerSaverService;
  }

  @Override
  public void run()
  {
    // The download runnable reads and writes this same extraPrefs field, so it relies on this
    // assignment having been made.
    service.extraPrefs = service.mContext.getSharedPreferences("powersaver_xml", Context.MODE_PRIVATE);
    boolean changed = false;
    for (int j = 0; j < PowerSaverService.listVersionFileNames.length; j++)
    {
      HttpClient client = new DefaultHttpClient();
      try
      {
        String url = service.baseUrl + PowerSaverService.listVersionFileNames[j];
        HttpResponse response = client.execute(new HttpGet(url));
        int statusCode = response.getStatusLine().getStatusCode();
        Log.d("PowerSaverService", "checkCDNXml statusCode: " + statusCode);
        if (statusCode != 200)
          throw new Exception("StatusCode:" + statusCode);
        HttpEntity entity = response.getEntity();
        // Turns the decoded characters back into ISO-8859-1 bytes and decodes them again as UTF-8.
        // This recovers UTF-8 text when EntityUtils fell back to ISO-8859-1 because the response
        // named no charset.
        String body = new String(EntityUtils.toString(entity).getBytes("ISO_8859_1"), "UTF-8");
        int localVersion = service.extraPrefs.getInt(PowerSaverService.listVersionFileNames[j], 0);
        // The body must be a bare integer; any other text throws NumberFormatException and goes to
        // the retry path like a network error. A missing local entry counts as 0, so a remote 3
        // against no stored value is newer.
        int remoteVersion = Integer.parseInt(body);
        Log.i("PowerSaverService", PowerSaverService.listVersionFileNames[j] + " remoteVersion:" + remoteVersion);
        // A slot reset to 0 is skipped by the download loop, which only fetches entries whose
        // listVersions value is non-zero.
        service.listVersions[j] = 0;
        // A newer remote version marks the file for download; the download stores the version
        if (remoteVersion > localVersion)
        {
          service.listVersions[j] = remoteVersion;
          changed = true;
        }
        client.getConnectionManager().shutdown();
      }
      catch (Exception e)
      {
        client.getConnectionManager().shutdown();
        e.printStackTrace();
        Log.d("PowerSaverService", "checkCDN Xml version mRetryCnt " + service.requestCount);
        // requestCount is shared with the download runnable and is only reset by a successful
        // download. With a count already at 2, the whole check returns here, so message 1 is not
        // sent in that run.
        if (service.requestCount >= 2)
        {
          Log.d("PowerSaverService", "check CDN Xml version retry " + service.requestCount + " times failed.");
          return;
        }
        service.requestCount++;
        // After queuing the retry, the loop goes on to the next file.
        service.updateHandler.sendEmptyMessageDelayed(0, service.retryDelayMillis);
      }
    }
    if (changed)
    {
      Log.i("PowerSaverService", "fileChanges, get xml file from CDN server");
      service.updateHandler.sendEmptyMessage(1);
      return;
    }
    Log.i("PowerSaverService", "No File Changes");
  }
}
