package com.alvedor.rufus.environment;

import com.alvedor.rufus.usersession.TrainingProgramSeries;

/**
 * Pairs a Type tag with a TrainingProgramSeries held in the trainingExecutable field.
 */
public class TrainingData {

    public enum Type
    {
        UNKNOWN,
        EXECUTABLE,
        RAW
    }

    public Type type;
    public TrainingProgramSeries trainingExecutable;
}
