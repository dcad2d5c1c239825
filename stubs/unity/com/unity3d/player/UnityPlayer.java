/*
 * Stand-in for the Unity engine's UnityPlayer (the host engine, which can't be had here): the SDK
 * finds it by name and sends the game its messages through UnitySendMessage. Each message prints
 * one line and is kept, so a run can see what the game heard. Only the Unity test run has it on
 * its class path.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("unity: " + line);
        messages.add(line);
    }
}
