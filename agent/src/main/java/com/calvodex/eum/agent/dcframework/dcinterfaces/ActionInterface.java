package com.calvodex.eum.agent.dcframework.dcinterfaces;

/**
 * Marks a data collector that can also run actions.
 */
public interface ActionInterface {
}
