/*
 * Reads standard input line by line until end of input or quit, splits each line on whitespace and
 * dispatches it to ReallinksEventBus or SimDevice. Each line prints the answer or the thrown
 * exception, so one bad line never ends the loop. Device ids are checked against the bus's device
 * map for every command except system, scene and add, and the first argument must be the settings
 * folder.
 */
package com.jalnedex.edgehvac.stubs;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.HvacApplication;
import com.jalnedex.edgehvac.hvac.business.ProductInfo;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the cloud platform that commands the edge box, which cannot be had here. It
 * starts the program with the device stand-in (SimDevice) registered, makes the platform's
 * calls from typed lines and prints every event posted on the bus as one line: its class and
 * JSON. The program's log goes to the settings folder's log/.
 */
public class CloudConsole {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String HELP = "commands: system on <mode> <fanSpeed> | system off | scene | device <id> on|off"
            + " | read <id> <property>... | write <id> <property> <value> | add <list> <device.json> | switch <id>"
            + " | sim <id> <property> <raw value> | sim <id> offline|online | quit";
    private static int messageId = 0;

    public static void main(String[] args) throws Exception {
        SimDevice.register();
        XLog.init(LogLevel.ALL, new FilePrinter.Builder(args[0] + File.separator + "log").build());
        HvacApplication.start(args[0]);
        EventBusUtil.register(new CloudConsole());
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            try {
                String answer = run(line.trim().split("\\s+"));
                if (answer != null) {
                    System.out.println(answer);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }

    @Subscribe
    public void print(Object event) throws Exception {
        Object shown = event;
        if (event instanceof Device) {
            shown = Map.of("deviceId", ((Device) event).getDeviceId(), "state", String.valueOf(((Device) event).getState()));
        }
        System.out.println(event.getClass().getSimpleName() + " " + MAPPER.writeValueAsString(shown));
    }

    private static String run(String[] words) throws Exception {
        String command = words[0];
        if (command.isEmpty()) {
            return null;
        }
        if (!command.equals("system") && !command.equals("scene") && !command.equals("add")
                && words.length > 1 && !ReallinksEventBus.getDevices().containsKey(words[1])) {
            return "unknown device: " + words[1];
        }
        if (command.equals("system") && words.length == 4 && words[1].equals("on")) {
            ReallinksEventBus.systemOn(ModeType.valueOf(words[2].toUpperCase()), words[3]);
        } else if (command.equals("system") && words.length == 2 && words[1].equals("off")) {
            ReallinksEventBus.systemOff();
        } else if (command.equals("scene") && words.length == 1) {
            ReallinksEventBus.changeScene();
        } else if (command.equals("device") && words.length == 3 && words[2].matches("on|off")) {
            ReallinksEventBus.updateDeviceState(words[1], words[2].equals("on"));
        } else if (command.equals("read") && words.length > 2) {
            ReallinksEventBus.readProperties(nextMessageId(), words[1], Arrays.asList(words).subList(2, words.length));
        } else if (command.equals("write") && words.length == 4) {
            ReallinksEventBus.writeProperty(nextMessageId(), words[1], words[2], parse(words[3]));
        } else if (command.equals("add") && words.length == 3) {
            ReallinksEventBus.addDevice(words[1], ProductInfo.MAPPER.readValue(new File(words[2]), Device.class));
        } else if (command.equals("switch") && words.length == 2) {
            return "switch " + words[1] + ": " + ReallinksEventBus.getFreshAirController().getSwitchState(words[1]).map(String::valueOf).orElse("none");
        } else if (command.equals("sim") && words.length == 3 && words[2].matches("offline|online")) {
            SimDevice.setReachable(words[1], words[2].equals("online"));
        } else if (command.equals("sim") && words.length == 4) {
            SimDevice.set(words[1], words[2], parse(words[3]));
        } else {
            return "unknown command: " + String.join(" ", words) + " (" + HELP + ")";
        }
        return "ok";
    }

    private static String nextMessageId() {
        return "console-" + (++messageId);
    }

    /**
     * A JSON number, boolean or string; any other text as it is.
     */
    private static Object parse(String text) {
        try {
            return MAPPER.readValue(text, Object.class);
        } catch (Exception e) {
            return text;
        }
    }
}
