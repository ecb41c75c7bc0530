package de.selsavel.utils;

import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.sonotec.SonotecAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Some helper methods which handle bandpass limits.
 */
public class BandPassUtils {

    /**
     * Factor between Hz and kHz in both directions, e.g. 40000.0 Hz reads back as 40.0 kHz and
     * 40.0 kHz is stored as 40000.0 Hz.
     */
    private static final Double HZ_CONVERSION = 1000.0;

    private BandPassUtils() {}

    /**
     * Determines the band pass filter limits for the desired audio mode
     * specified by the parameter of type {@link SonotecAudioMode}. The limits
     * are read from the attribute values attached to the given entity.
     *
     * @param parent entity whose attached band pass filter limits should be
     * determined
     * @param project customer project whose project configuration should be
     * used
     * @param audioMode type of {@link SonotecAudioMode}
     * @return the band pass filter limits or an empty optional if the audio
     * mode is null or the attribute values are not set.
     */
    public static Optional<Double[]> getBandPassLimits(AbstractEntity parent,
                                                       CustomerProject project,
                                                       SonotecAudioMode audioMode) {
        Objects.requireNonNull(parent);
        Objects.requireNonNull(project);

        // A null mode returns empty before any DAO is opened.
        if (audioMode == null) {
            return Optional.empty();
        }

        // Entries are appended in read order, so the array order is fixed by the switch below.
        ArrayList<Double> bandpassList = new ArrayList<>();
        DAOs.consumeWith(AttributeDAO.class, project.getRealm(), dao -> {
            switch (audioMode) {
                // Heterodyne gives a one-element array holding only the center frequency.
                case HETERODYNE -> {
                    Optional<Double> centerFrequency = dao
                            .getAttributeValue(parent, project.getProjectConfiguration(),
                                               SonotecAttributes.HETERODYNE_CENTERFREQUENCY, Double.class);
                    centerFrequency.ifPresent(bandpassList::add);
                }
                case PHASE_VOCODER -> {
                    Optional<Double> lowerLimit = dao
                            .getAttributeValue(parent, project.getProjectConfiguration(),
                                               SonotecAttributes.BANDPASS_LOWER_LIMIT, Double.class);
                    Optional<Double> upperLimit = dao
                            .getAttributeValue(parent, project.getProjectConfiguration(),
                                               SonotecAttributes.BANDPASS_UPPER_LIMIT, Double.class);

                    // Lower is added before upper, so a full result is {lower, upper}. An unset
                    // limit is skipped, which gives a shorter array.
                    lowerLimit.ifPresent(bandpassList::add);
                    upperLimit.ifPresent(bandpassList::add);
                }
            }
        });

        // Unset attributes, or a mode without a case, give an empty Optional rather than a
        // zero-length array.
        if (bandpassList.isEmpty()) {
            return Optional.<Double[]>empty();
        }
        return Optional.of(bandpassList.toArray(Double[]::new));
    }

    /**
     * Determines the band pass filter limits for the desired audio mode
     * specified by the parameter of type {@link SonotecAudioMode} and converts
     * them from Hz to kHz.
     *
     * @param parent entity whose attached band pass filter limits should be
     * determined
     * @param project customer project whose project configuration should be
     * used
     * @param audioMode type of {@link SonotecAudioMode}
     * @return the band pass filter limits in khz or an empty optional if the
     * attribute value is not set.
     */
    public static Optional<Double[]> getBandPassLimitsAsKhz(AbstractEntity parent,
                                                            CustomerProject project,
                                                            SonotecAudioMode audioMode) {
        Objects.requireNonNull(parent);
        Objects.requireNonNull(project);

        // An empty result stays empty. Otherwise each value is divided, e.g. {20000.0, 40000.0} Hz
        // becomes {20.0, 40.0} kHz.
        return getBandPassLimits(parent, project, audioMode)
                .map(limits -> Arrays.stream(limits).map(v -> v / HZ_CONVERSION).toArray(Double[]::new));
    }

    /**
     * Every entry is parsed before anything is written, so a non-numeric string throws
     * NumberFormatException and nothing is stored.
     */
    public static void saveBandPassLimits(AbstractEntity parent,
                                          CustomerProject project,
                                          SonotecAudioMode audioMode,
                                          List<String> limits) {
        saveBandPassLimits(parent, project, audioMode, limits.stream().map(Double::parseDouble).toArray(Double[]::new));
    }

    /**
     * Values are stored as Hz. Heterodyne uses only limits[0]. Phase vocoder needs at least two
     * entries. All writes for one call share one transaction.
     */
    public static void saveBandPassLimits(AbstractEntity parent,
                                          CustomerProject project,
                                          SonotecAudioMode audioMode,
                                          Double[] limits) {
        DAOs.consumeWith(AttributeDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> {
            switch (audioMode) {
                case HETERODYNE -> dao.setAttributeValue(parent, project.getProjectConfiguration(),
                                                         SonotecAttributes.HETERODYNE_CENTERFREQUENCY, limits[0]);
                case PHASE_VOCODER -> {
                    // Sorting puts the smaller value into the lower limit whatever the input
                    // order, e.g. {40000, 20000} stores lower 20000 and upper 40000. The caller's
                    // array is reordered in place.
                    Arrays.sort(limits);
                    dao.setAttributeValue(parent, project.getProjectConfiguration(),
                                          SonotecAttributes.BANDPASS_LOWER_LIMIT, limits[0]);
                    dao.setAttributeValue(parent, project.getProjectConfiguration(),
                                          SonotecAttributes.BANDPASS_UPPER_LIMIT, limits[1]);
                }
            }
        }));
    }

    public static void saveBandPassLimitsFromKhz(AbstractEntity parent,
                                                 CustomerProject project,
                                                 SonotecAudioMode audioMode,
                                                 List<String> limits) {
        saveBandPassLimitsFromKhz(parent, project, audioMode, limits.stream().map(Double::parseDouble).toArray(Double[]::new));
    }

    public static void saveBandPassLimitsFromKhz(AbstractEntity parent,
                                                 CustomerProject project,
                                                 SonotecAudioMode audioMode,
                                                 Double[] limits) {
        // Converts to a new array, e.g. {20.0, 40.0} kHz becomes {20000.0, 40000.0} Hz. The sort
        // in saveBandPassLimits therefore leaves the caller's array untouched.
        Double[] toHz = Arrays.stream(limits)
                .map(v -> v * HZ_CONVERSION)
                .toArray(Double[]::new);
        saveBandPassLimits(parent, project, audioMode, toHz);
    }
}
