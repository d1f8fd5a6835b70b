package ej.model;

/**
 * Plain holder; applied starts false, error starts null.
 */
public final class PassResult {
    public boolean applied;
    public String error;       // reason when not applied
}
