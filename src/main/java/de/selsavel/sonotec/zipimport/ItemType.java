/*
 * Links each kind of measurement item, identified by a type key string, to the attribute that
 * stores it, the file extension for its data and a MIME type. byKey is the lookup from a key
 * string to the matching constant, so data tagged with a known key can be routed to its attribute
 * and file format.
 */
package de.selsavel.sonotec.zipimport;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.sonotec.SonotecAttributes;

import java.util.Optional;
import java.util.stream.Stream;

public enum ItemType{
	SPECTROGRAM("FFT/MAGNITUDE_DB",Attributes.CoreAttribute.Spectrogram, ".dat","data/spectrogram"),
	WAV("TIME_SIGNAL/AUDIO",Attributes.CoreAttribute.WaveSignal, ".wav","audio/wav"),
	
	/**
	 * Every constant from here on uses a key ending in ":Ch1" and a ".dat" extension; they differ
	 * in key and attribute.
	 */
	SOUNDLEVEL_L_T("SoundLevel:L(t):Ch1",SonotecAttributes.SOUNDLEVEL_L_T, ".dat","audio/wav"),
	SOUNDLEVEL_LF_T("SoundLevel:LF(t):Ch1",SonotecAttributes.SOUNDLEVEL_LF_T, ".dat","audio/wav"),
	SOUNDLEVEL_LPK_T("SoundLevel:Lpk:Ch1",SonotecAttributes.SOUNDLEVEL_LPK_T, ".dat","audio/wav"),
	SOUNDLEVEL_LEQ_T("SoundLevel:Leq:Ch1",SonotecAttributes.SOUNDLEVEL_LEQ_T, ".dat","audio/wav"),
	SOUNDLEVEL_LMIN_T("SoundLevel:Lmin:Ch1",SonotecAttributes.SOUNDLEVEL_LMIN_T, ".dat","audio/wav"),
	SOUNDLEVEL_LMAX_T("SoundLevel:Lmax:Ch1",SonotecAttributes.SOUNDLEVEL_LMAX_T, ".dat","audio/wav"),
	AUDIOLEVEL_LAUDIO_T("AudioLevel:LAudio(t):Ch1",SonotecAttributes.AUDIOLEVEL_LAUDIO_T, ".dat","audio/wav"),
	TEMPERATURE("Temperature:Ch1",SonotecAttributes.TEMPERATURE, ".dat","audio/wav"),
	AUDIOLEVEL_LAUDIOMAX("AudioLevel:LAudiomax:Ch1",SonotecAttributes.AUDIOLEVEL_LAUDIOMAX, ".dat","audio/wav"),
	AUDIOLEVEL_LAUDIOMIN("AudioLevel:LAudiomin:Ch1",SonotecAttributes.AUDIOLEVEL_LAUDIOMIN, ".dat","audio/wav"),
	CREST_FACTOR("SoundLevel:CF(t):Ch1",SonotecAttributes.CREST_FACTOR, ".dat","audio/wav")	;
	
	private String typeKey;
	private RegisteredAttribute attr;
	private String fileExtension;
	private String mimeType;

	private ItemType( String typeKey, RegisteredAttribute attr, String fileExtension, String mimeType ) {
		this.typeKey = typeKey;
		this.attr = attr;
		this.fileExtension = fileExtension;
		this.mimeType = mimeType;
	}

	public String getTypeKey() {
		return typeKey;
	}

	public RegisteredAttribute getAttr() {
		return attr;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Scans all constants in declaration order, and since the shown keys are distinct at most one
	 * can match. A null or unknown key yields an empty Optional, because typeKey.equals(null) is
	 * false. Example: byKey("TIME_SIGNAL/AUDIO") returns WAV.
	 */
	public static Optional<ItemType> byKey( final String key ) {
		return Stream.of( ItemType.values() ).filter( t -> t.typeKey.equals( key ) ).findAny();
	}	
}
