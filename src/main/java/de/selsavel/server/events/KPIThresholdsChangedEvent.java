package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * Posted on the event bus after the KPI thresholds (KPI ranges) of the current asset were changed.
 */
public class KPIThresholdsChangedEvent extends SelsavelServerMessage {

}
