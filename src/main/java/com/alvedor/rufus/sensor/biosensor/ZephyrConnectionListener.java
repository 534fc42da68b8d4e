/*
 * Deprecated listener that turns packets from a Zephyr Bluetooth client into Handler messages.
 * When the connection is made, Connected wraps the client's comms in a ZephyrProtocol and
 * registers a packet listener. Each packet whose ID is HR_SPD_DIST_PACKET is decoded into heart
 * rate, instant speed and battery charge, and these are posted as three separate messages.
 */
package com.alvedor.rufus.sensor.biosensor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

@Deprecated
public class ZephyrConnectionListener extends ConnectListenerImpl {

    private ConnectListenerImpl.HRSpeedDistPacketInfo mHeartRateSpeedDistPacket = new ConnectListenerImpl.HRSpeedDistPacketInfo();
    private Handler mHandler;
    /**
     * These are the Message what codes the Handler uses to tell the three readings apart.
     * HR_SPD_DIST_PACKET is the packet ID that carries all three.
     */
    private static final int HEART_RATE = 0x0100;
    private static final int INSTANT_SPEED = 0x0101;
    private static final int BATTERY_INFO = 0x0102;
    private static final int HR_SPD_DIST_PACKET = 0x26;
    private static final String TAG = "ZephyrConnectionListener";


    public ZephyrConnectionListener(Handler handler) {
        super(handler, null);
        mHandler = handler;
    }

    public void Connected(ConnectedEvent<BTClient> eventArgs) {
        ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms());
        _protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {
            public void ReceivedPacket(ZephyrPacketEvent eventArgs) {
                ZephyrPacketArgs msg = eventArgs.getPacket();

                msg.getCRCStatus();
                msg.getNumRvcdBytes();
                // Packets with any other ID are ignored.
                if (HR_SPD_DIST_PACKET == msg.getMsgID()) {
                    byte[] DataArray = msg.getBytes();
                    int HRate = mHeartRateSpeedDistPacket.GetHeartRate(DataArray);

                    // One Bundle is reused for all three messages and keys are only ever added to
                    // it. After the third putString it holds HeartRate, InstantSpeed and
                    // BatteryInfo, each stored as a string.
                    Bundle b1 = new Bundle();
                    b1.putString("HeartRate", String.valueOf(HRate));
                    Message text1 = mHandler.obtainMessage(ZephyrConnectionListener.HEART_RATE);
                    text1.setData(b1);
                    mHandler.sendMessage(text1);

                    double InstantSpeed = mHeartRateSpeedDistPacket.GetInstantSpeed(DataArray);
                    text1 = mHandler.obtainMessage(ZephyrConnectionListener.INSTANT_SPEED);
                    b1.putString("InstantSpeed", String.valueOf(InstantSpeed));
                    text1.setData(b1);
                    mHandler.sendMessage(text1);

                    int batteryInfo = mHeartRateSpeedDistPacket.GetBatteryChargeInd(DataArray);
                    text1 = mHandler.obtainMessage(ZephyrConnectionListener.BATTERY_INFO);
                    b1.putString("BatteryInfo", String.valueOf(batteryInfo));
                    text1.setData(b1);
                    mHandler.sendMessage(text1);
                }
            }
        });
    }
}
