package de.selsavel.server.export;

/**
 * The settings an export plug-in is run with; plug-ins that need settings extend it.
 */
public class ExportPluginConfiguration {
}
