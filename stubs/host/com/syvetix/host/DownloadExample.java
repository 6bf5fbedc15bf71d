// The downloader's example, Unity's part under Robolectric (not a test): serves a folder over
// loopback HTTP, starts the app, and downloads the files given on the command line with
// FgsDownloader, printing the EventBridge's events and the files written; with --background the
// app is in the background while it downloads. Usage: README.
package com.syvetix.host;

import com.syvetix.bgdownloader.EventBridge;
import com.syvetix.bgdownloader.FgsDownloader;
import com.syvetix.bgdownloader.FgsDownloaderArgs;
import com.syvetix.bgdownloader.ProgressNotifier;
import com.syvetix.nk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(HostRunner.class)
public class DownloadExample {
    public static void main(String[] args) {
        HostRunner.main(DownloadExample.class, args);
    }

    @Test
    public void run() throws Exception {
        List<String> given = HostRunner.args();
        boolean background = given.remove("--background");
        String[] args = given.toArray(new String[0]);
        File folder = new File(args[0]);
        AndroidHost host = new AndroidHost();
        host.grantManifestPermissions();
        MainActivity activity = host.launch(null);
        File filesDir = activity.getExternalFilesDir(null);

        List<String> urls = new ArrayList<>();
        List<String> destinations = new ArrayList<>();
        long[] starts = new long[args.length - 1];
        long[] ends = new long[args.length - 1];
        long total = 0;
        for (int i = 1; i < args.length; i++) {
            // NAME or NAME:START-END
            String[] nameAndRange = args[i].split(":");
            String name = nameAndRange[0];
            long length = new File(folder, name).length();
            String[] range = nameAndRange.length > 1 ? nameAndRange[1].split("-") : new String[]{"0", String.valueOf(length - 1)};
            starts[i - 1] = Long.parseLong(range[0]);
            ends[i - 1] = Long.parseLong(range[1]);
            total += ends[i - 1] - starts[i - 1] + 1;
            urls.add(name);
            destinations.add(new File(filesDir, nameAndRange.length > 1 ? name + "." + nameAndRange[1] : name).getPath());
        }

        try (FileServer server = new FileServer(folder)) {
            for (int i = 0; i < urls.size(); i++) {
                urls.set(i, server.url(urls.get(i)));
            }
            ProgressNotifier.initIconAndTexts(activity, "ic_download", "Downloading", "Download complete",
                    "All files are ready", "Download failed");
            CountDownLatch done = new CountDownLatch(1);
            FgsDownloader downloader = new FgsDownloader();
            downloader.initialize(activity, new FgsDownloaderArgs(1, 30, 3, 2, total,
                    urls.toArray(new String[0]), destinations.toArray(new String[0]), starts, ends), new EventBridge() {
                @Override
                public void onProgress(long eachFileDownloadedBytes, long eachFileSize, String eachSrcUrl, long totalDownloadedBytes, long totalFilesSize) {
                    System.out.println("[bridge] onProgress " + eachSrcUrl + " " + eachFileDownloadedBytes + "/" + eachFileSize + ", total " + totalDownloadedBytes + "/" + totalFilesSize);
                }

                @Override
                public void onEntityDownloadComplete(String downloadedPath, int downloadedCount, int totalCount) {
                    System.out.println("[bridge] onEntityDownloadComplete " + downloadedPath + " " + downloadedCount + "/" + totalCount);
                }

                @Override
                public void onAllDownloadComplete(boolean success) {
                    System.out.println("[bridge] onAllDownloadComplete " + success);
                    done.countDown();
                }
            });
            if (background) {
                System.out.println("[host] to the background");
                host.main.pause().stop();
            }
            downloader.download();
            while (!done.await(50, TimeUnit.MILLISECONDS)) {
                host.runOs();
            }
            host.runOs();
            if (background) {
                // the service posts its completion notice once the last downloader has ended
                host.runOsFor(1000);
                System.out.println("[host] back to the foreground");
                host.main.restart().resume();
                host.runOs();
            }
            for (String destination : destinations) {
                File file = new File(destination);
                System.out.println("[example] " + destination + (file.isFile() ? " " + file.length() + " bytes" : " missing"));
            }
            for (String request : server.requests) {
                System.out.println("[server] " + request);
            }
        }
    }
}
