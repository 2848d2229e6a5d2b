/*
 * Stand-in for the MMAPI (JSR-135) Manager. It stands before MicroEmulator's own Manager on the
 * classpath: the audio types MicroEmulator plays (audio/x-wav, audio/basic, audio/mpeg,
 * audio/midi) go on to MicroEmulator's own players, as its Manager does, and the video clip types
 * get the clip player stand-in (standin.media.ClipPlayer), since the emulator has no video
 * renderer. Any other type gets no player (null), as from MicroEmulator's Manager.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;

import standin.media.ClipPlayer;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        Player player = null;
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer audio = new SampledAudioPlayer();
            if (audio.open(stream, type)) {
                player = audio;
            }
        } else if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            if (midi.open(stream, type)) {
                player = midi;
            }
        } else if (ClipPlayer.plays(type)) {
            player = new ClipPlayer(stream, type);
        }
        if (player != null) {
            MIDletBridge.addMediaPlayer(player);
        }
        return player;
    }

    /**
     * Opens the locator through the connector (file:, http: ...) and plays what it reads; the type
     * comes from the name's extension.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        String name = locator.toLowerCase();
        String type = name.endsWith(".3gp") ? "video/3gpp"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".mpg") || name.endsWith(".mpeg") ? "video/mpeg" : null;
        if (type == null) {
            throw new MediaException("unknown content type: " + locator);
        }
        InputConnection conn = (InputConnection) Connector.open(locator, Connector.READ);
        InputStream in = conn.openInputStream();
        try {
            return createPlayer(in, type);
        } finally {
            in.close();
            conn.close();
        }
    }
}
