/*
 * Records periodic WebRTC stats from one peer into a JSON-style file made of a header object, a
 * data array with one entry per sample, and a footer. start stores the metadata, opens the file
 * for appending and schedules the timer. writeHeader supplies the peer and writes the header;
 * until it runs, each timer tick does nothing. Each tick creates a ReportWriter that requests
 * stats and writes one entry in its callback, and reportCount, shared across those callbacks,
 * decides whether an entry starts with a comma. stop cancels the timer, writes the footer and
 * closes the file while holding the writer's lock.
 */
package com.weldano.playrtc.util;

import android.util.Log;

import com.weldano.playrtc.webrtc.peer.WebRTCPeer;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public final class StatsFileWriter extends TimerTask {

    /**
     * Doubles as the lock for all writes; stop sets it to null, which is how write detects a
     * closed file.
     */
    private FileWriter writer = null;
    private Timer timer = null;
    private String channelId = null;
    private String localPeerId = null;
    private String filePath = "";
    private boolean running = false;
    private int reportCount = 0;
    private String sdkVersion = null;
    private String device = "";
    private String version = "";
    private WebRTCPeer connection = null;

    public StatsFileWriter() {
        super();
    }

    /**
     * Locks on the writer captured on entry and checks the field again inside, because stop may
     * close and clear it in between. Returns false when there is no writer, when data is null, or
     * when the write fails with an IOException, which is printed rather than thrown.
     */
    private boolean write(String data) {
        boolean result = false;
        FileWriter lock = writer;
        if (lock != null) {
            synchronized (lock) {
                try {
                    if (writer != null && data != null) {
                        writer.write(data);
                        return true;
                    } else {
                        return false;
                    }
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * If start never opened a file, or the file is already closed, no footer is written. Otherwise
     * the footer closes the data array and the root object and records endTime in milliseconds
     * since the epoch. Clearing running lets start be called again, and clearing connection makes
     * any later tick do nothing.
     */
    public final void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;

        StringBuilder footer = new StringBuilder();
        footer.append("\t]\n");
        footer.append("\t,\"footer\":{\n");
        footer.append("\t\t\"endTime\":").append(new Date().getTime()).append("\n");
        footer.append("\t}\n");
        footer.append("}\n");

        FileWriter lock = writer;
        if (lock != null) {
            try {
                // The footer and the close share one hold of the lock, so an entry from a stats
                // callback still pending lands before the footer or not at all.
                synchronized (lock) {
                    write(footer.toString());
                    writer.close();
                    writer = null;
                }
            } catch (IOException e) {
                // A failed close still drops the writer, so later writes return false.
                writer = null;
            }
        }
        running = false;
        connection = null;
    }

    /**
     * Must follow start, since it writes through the writer that start opens; setting connection
     * is what lets the timer ticks begin requesting stats.
     */
    public final void writeHeader(final WebRTCPeer connection) {
        this.connection = connection;
        String remotePeerId = connection.getPeerId();

        StringBuilder header = new StringBuilder();
        header.append("{\n");
        header.append("\t\"header\":{\n");
        header.append("\t\t\"platform\":{\n");
        header.append("\t\t\t\"os\":\"android\"\n");
        header.append("\t\t\t,\"version\":\"").append(version).append("\"\n");
        header.append("\t\t\t,\"device\":\"").append(device).append("\"\n");
        header.append("\t\t\t,\"sdk\":\"").append(sdkVersion).append("\"\n");
        header.append("\t\t}\n");
        header.append("\t\t,\"channelid\":\"").append(channelId).append("\"\n");
        header.append("\t\t,\"localPeerid\":\"").append(localPeerId).append("\"\n");
        header.append("\t\t,\"remotePeerid\":\"").append(remotePeerId).append("\"\n");
        header.append("\t\t,\"startTime\":").append(new Date().getTime()).append("\n");
        header.append("\t}\n");
        header.append("\t,\"data\":[\n");

        write(header.toString());
    }

    /**
     * reportCount rises even when the write fails, so after any attempt the next entry is prefixed
     * with a comma.
     */
    public final void writeData(String data) {
        write(data);
        reportCount++;
    }

    /**
     * Returns true without reopening anything if already running, and false for a null path or a
     * file that cannot be opened. A non-positive interval becomes 1000 ms. The file is opened in
     * append mode, so an existing file is extended rather than replaced.
     */
    public final boolean start(
            final String version,
            final String device,
            final String sdkVersion,
            final String channelId,
            final String localPeerId,
            final String filePath,
            long interval) {
        if (running) {
            return running;
        }

        if (filePath == null) {
            return false;
        }

        this.device = device;
        this.version = version;
        this.sdkVersion = sdkVersion;
        this.channelId = channelId;
        this.localPeerId = localPeerId;

        if (interval <= 0) {
            interval = 1000L;
        }

        this.filePath = filePath;

        if (this.filePath != null) {
            try {
                this.writer = new FileWriter(this.filePath, true);
            } catch (IOException e) {
                e.printStackTrace();
                writer = null;
                return false;
            }
        }
        reportCount = 0;
        running = true;

        timer = new Timer();
        // The first run happens one interval after start, not immediately. A new task is scheduled
        // each time, because a TimerTask that was scheduled once cannot be scheduled again.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                StatsFileWriter.this.run();
            }
        }, interval, interval);
        return true;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    /**
     * Called through the scheduled wrapper task on the Timer thread; a new ReportWriter per tick
     * ties each callback to the peer set at that moment.
     */
    @Override
    public final void run() {
        if (connection != null) {
            (new ReportWriter(connection)).requestStats();
        }
    }

    public final class ReportWriter implements StatsObserver {
        private WebRTCPeer connection = null;

        public ReportWriter(final WebRTCPeer connection) {
            super();
            this.connection = connection;
        }

        /**
         * Item 0 opens the report array without a leading comma, and later items get one. Because
         * id, type and media come first, every value line starts with a comma. media is local or
         * remote by the id suffix, and video when any value name starts with googFrame, for
         * example local-video; non-ssrc reports get none.
         */
        private static String formatReport(int item, final StatsReport report) {
            StringBuilder builder = new StringBuilder();
            boolean isTrack = report.type.equals("ssrc");
            boolean isSend = report.id.endsWith("send");
            boolean isVideo = false;

            for (StatsReport.Value v : report.values) {
                builder.append("\t\t\t\t,\"").append(v.name).append("\":\"").append(v.value).append("\"\n");
                if (!isVideo && v.name.startsWith("googFrame")) {
                    isVideo = true;
                }
            }

            String media = "none";
            if (isTrack) {
                media = String.format("%s-%s", (isSend ? "local" : "remote"), (isVideo ? "video" : "audio"));
            }

            return String.format("\t\t\t%s{\n\t\t\t\t\"id\":\"%s\"\n\t\t\t\t,\"type\":\"%s\"\n\t\t\t\t,\"media\":\"%s\"\n%s\t\t\t}\n",
                    (item > 0 ? "," : ""), report.id, report.type, media, builder.toString());
        }

        // Reads this process's CPU share from the output of the top command.
        private static String getCpuUsage() {
            Runtime rt = Runtime.getRuntime();
            String cpu = "0";
            try {
                String line;
                Process process = rt.exec("top -n 1 -d 0 ");

                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    // Takes the third whitespace-separated column of the line that starts with
                    // this process id plus a space, and drops the percent sign. When no line
                    // matches, or anything throws, the result stays 0.
                    if (line.trim().startsWith(android.os.Process.myPid() + " ")) {
                        line = line.trim();
                        String[] columns = line.split("[ ]+");

                        cpu = columns[2].replace("%", "");
                        break;

                    }
                }
                reader.close();
                process.destroy();
            } catch (Exception e) {
                e.fillInStackTrace();
                Log.e("Process Manager", "Unable to execute top command");
            }
            return cpu;
        }

        public final void requestStats() {
            connection.getStats(this);
        }

        @Override
        public final void onComplete(StatsReport[] reports) {
            StringBuilder builder = new StringBuilder();
            int count = 0;

            // reportCount counts the entries already written, so every entry except the first is
            // separated by a leading comma.
            if (reportCount > 0) {
                builder.append("\t\t,{\n");
            } else {
                builder.append("\t\t{\n");
            }

            for (StatsReport report : reports) {
                // These three report types are left out of the file.
                if (report.type.equals("googCertificate") ||
                        report.type.equals("googLibjingleSession") ||
                        report.type.equals("googTrack"))
                    continue;

                // The timestamp, the cpu figure (from one run of top per entry) and the report
                // array opener are written only once the first kept report is seen.
                if (count == 0) {
                    builder.append("\t\t\t\"timestamp\":").append(new Date().getTime()).append("\n");
                    builder.append("\t\t\t,\"cpu\":").append(getCpuUsage()).append("\n");
                    builder.append("\t\t\t,\"report\":[\n");
                }
                builder.append(formatReport(count, report));
                count += 1;
            }
            // The report array is closed only when a report opened it, so an empty result is {}.
            if (count > 0) {
                builder.append("\t\t\t]\n");
            }
            builder.append("\t\t}\n");

            // Goes through writeData, so the entry is written under the writer's lock and counted;
            // after stop the write is skipped, but the count still rises.
            StatsFileWriter.this.writeData(builder.toString());
        }
    }
}
