/*
 * Constants are listed from highest priority down to the states without a rating.
 */
package de.selsavel.server.types;

/**
 * The priority of an asset from its KPI severities: HIGH, MEDIUM or LOW; NA when it cannot be
 * rated, DISABLED when rating is off or there is nothing to rate.
 */
public enum PriorityClass {
	HIGH, MEDIUM, LOW, NA, DISABLED
}
