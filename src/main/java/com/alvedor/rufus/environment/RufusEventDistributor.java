/*
 * Fans out messages from a RufusDevice to any number of Android Handlers, grouped by event type.
 * register gives the device one shared Distributor per Event, creating each on first request, and
 * each Distributor forwards every message it handles to the Handlers in its list. addObserver and
 * removeObserver only edit those lists and return false for an event with no Distributor yet, so
 * observers can be attached only after register has run. A second registered device reuses the
 * same Distributors and feeds the same observers.
 */
package com.alvedor.rufus.environment;

import android.os.Handler;
import android.os.Message;

import app.rufus.control.RufusDevice;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RufusEventDistributor {

    public enum Event { 
        ERROR,
        PULSE,
        SPEED,
        STATE,
        POSITION,
        MOTOR_VOLTAGE,
        MOTOR_TEMPERATURE,
        MOTOR_CURRENT,
        BELT_VOLTAGE,
        DYNAMIC_RECONFIGURATION,
        DEBUG_LOG_DATA,
        MODULE_STATUS,
        POSE,
        IMU,
        GPS,
        ROUTE,
        AUTOPILOT,
        TRAINING_PROGRAM,
        HEART_RATE_SETPOINT,
        VELOCITY_SETPOINT,
        TRAINING_EXECUTION,
        COMMANDED_MOTOR_SPEEDS,
        STATE_OF_CHARGE,
        REMOTE_CONTROL
    }
    
    /**
     * One Distributor per event, filled only by getHandler, so the map stays empty until register
     * runs.
     */
    private Map<Event, Distributor> observers;
    
    
    /**
     * Handler that relays each message it handles to the observers in its list, in the order they
     * were added.
     */
    private class Distributor extends Handler {
        
        List<Handler> handlers = new LinkedList<>();
        
        @Override 
        public void handleMessage(Message msg) {
            // Calls each observer's handleMessage directly, so observers run one after another on
            // this Distributor's thread with the same Message, not on their own loopers.
            for (Handler h : handlers) {
                h.handleMessage(msg);
            }
        }
    }
    
    
    public RufusEventDistributor() {
        observers = new EnumMap<>(Event.class);
    }
    
    
    /**
     * Covers every Event constant, so after one call addObserver can succeed for any event.
     */
    public void register(RufusDevice rufusDriver) {
        rufusDriver.setErrorHandler(getHandler(Event.ERROR));
        rufusDriver.setPulseHandler(getHandler(Event.PULSE));
        rufusDriver.setSpeedHandler(getHandler(Event.SPEED));
        rufusDriver.setStateHandler(getHandler(Event.STATE));
        rufusDriver.setPositionHandler(getHandler(Event.POSITION));
        rufusDriver.setMotorVoltageHandler(getHandler(Event.MOTOR_VOLTAGE));
        rufusDriver.setMotorTemperatureHandler(getHandler(Event.MOTOR_TEMPERATURE));
        rufusDriver.setMotorCurrentHandler(getHandler(Event.MOTOR_CURRENT));
        rufusDriver.setBeltVoltageHandler(getHandler(Event.BELT_VOLTAGE));
        rufusDriver.setDynamicReconfiguration(getHandler(Event.DYNAMIC_RECONFIGURATION));
        rufusDriver.setDebugLogDataHandler(getHandler(Event.DEBUG_LOG_DATA));
        rufusDriver.setModuleStatusHandler(getHandler(Event.MODULE_STATUS));

        rufusDriver.setPoseHandler(getHandler(Event.POSE));
        rufusDriver.setImuHandler(getHandler(Event.IMU));
        rufusDriver.setGPSHandler(getHandler(Event.GPS));

        rufusDriver.setRouteHandler(getHandler(Event.ROUTE));
        rufusDriver.setAutopilotHandler(getHandler(Event.AUTOPILOT));

        rufusDriver.setTrainingProgramHandler(getHandler(Event.TRAINING_PROGRAM));
        rufusDriver.setHeartRateSetpointHandler(getHandler(Event.HEART_RATE_SETPOINT));
        rufusDriver.setVelocitySetpointHandler(getHandler(Event.VELOCITY_SETPOINT));
        rufusDriver.setTrainingExecutionHandler(getHandler(Event.TRAINING_EXECUTION));

        rufusDriver.setCommandedMotorSpeedsHandler(getHandler(Event.COMMANDED_MOTOR_SPEEDS));

        rufusDriver.setStateOfChargeHandler(getHandler(Event.STATE_OF_CHARGE));

        rufusDriver.setRemoteControlHandler(getHandler(Event.REMOTE_CONTROL));
    }

     /**
      * Returns the stored Distributor or creates and stores one, so repeated calls for an event
      * give the same instance.
      */
     private Handler getHandler(Event event) {
        if (!observers.containsKey(event))
            observers.put(event, new Distributor());

        return observers.get(event);
    }

    /**
     * The list accepts duplicates, so a Handler added twice receives each message twice.
     */
    public boolean addObserver(Event event, Handler handler) {
        Distributor distributor = observers.get(event);
        if (distributor == null) return false;
        
        return distributor.handlers.add(handler);
    }
    
    /**
     * Removes only the first matching entry; false means there is no Distributor for the event or
     * the Handler was not in its list.
     */
    public boolean removeObserver(Event event, Handler handler) {
        Distributor distributor = observers.get(event);
        if (distributor == null) return false;
        
        return distributor.handlers.remove(handler);
    }
}
