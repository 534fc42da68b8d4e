package com.alvedor.rufus.environment;

/**
 * trainingExecutable is null until assigned, whatever type says.
 */
public class TrainingData {

    public enum Type
    {
        UNKNOWN,
        EXECUTABLE,
        RAW
    }

    public Type type;
    public TrainingExecutable trainingExecutable;
}
