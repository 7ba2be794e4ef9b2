/*
 * Stand-in for the phone's equalizer hardware (a device, not rebuilt): Robolectric's equalizer
 * reports a band level range of [0, 0] and no band frequencies; this one reports a phone's
 * -15 dB..+15 dB range and five band centre frequencies. Named in robolectric.properties.
 */
package mobi.synotor.stubs;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {

    private static final int[] CENTER_FREQUENCIES_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        switch (p.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE:
                value.putShort((short) -1500).putShort((short) 1500);
                break;
            case Equalizer.PARAM_CENTER_FREQ:
                value.putInt(CENTER_FREQUENCIES_MILLIHERTZ[p.getInt(4)]);
                break;
            default:
                return super.getDefaultParameter(parameter);
        }
        value.rewind();
        return Optional.of(value);
    }
}
