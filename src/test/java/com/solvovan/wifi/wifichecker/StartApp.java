package com.solvovan.wifi.wifichecker;

import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.widget.TextView;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, not one of the tests: runs the app as a user would, with the Wi-Fi radio played from
 * the scans file (-Dscans, one AP a line: SSID,BSSID,capabilities,level) and connected to its first
 * AP, and one GPS fix (-Dfix=latitude,longitude,accuracy); then prints what the screen shows.
 */
public class StartApp extends HostedApp {

    @Test
    public void run() throws Exception {
        List<ScanResult> radio = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("scans", "stubs/scans.csv")))) {
            String[] fields = line.split(",");
            radio.add(ap(fields[0], fields[1], fields[2], Integer.parseInt(fields[3].trim())));
        }
        String[] fix = System.getProperty("fix", "48.8584,2.2945,6").split(",");
        join(radio.get(0).BSSID);
        launch();
        gps(4, Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Float.parseFloat(fix[2]), System.currentTimeMillis());
        scan(radio.toArray(new ScanResult[0]));
        until(() -> service.wifiCheckList.size() == 0);
        Thread.sleep(500);
        idle();

        StringBuilder screen = new StringBuilder("Location: ");
        screen.append(((TextView) activity.findViewById(R.id.location)).getText()).append("\nLast scan:\n");
        for (String row : rows(R.id.scan_list)) {
            screen.append("  ").append(row).append('\n');
        }
        screen.append("Open APs:\n");
        List<String> rows = rows(R.id.open_list);
        for (int i = 0; i < rows.size(); i++) {
            int colour = rowColour(i);
            String state = colour == Color.parseColor(MyConstants.GREEN) ? "GREEN" : colour == Color.parseColor(MyConstants.YELLOW)
                    ? "YELLOW" : colour == Color.parseColor(MyConstants.RED) ? "RED" : "unchecked";
            screen.append("  [").append(state).append("] ").append(rows.get(i).replace("\n", "  ")).append('\n');
        }
        screen.append("Notification: ").append(notificationText());
        System.out.println(screen);
    }
}
