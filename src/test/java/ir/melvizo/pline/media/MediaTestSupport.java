/*
 * What the media tests share: a real audio file made here (a one-second 440 Hz tone, 44.1 kHz
 * stereo WAV written by javax.sound.sampled) and its upload.
 */
package ir.melvizo.pline.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;


abstract class MediaTestSupport extends ApiTestSupport {

    protected static byte[] toneWav() throws Exception {
        int rate = 44100;
        byte[] pcm = new byte[rate * 4];
        for (int i = 0; i < rate; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
            for (int channel = 0; channel < 2; channel++) {
                pcm[i * 4 + channel * 2] = (byte) sample;
                pcm[i * 4 + channel * 2 + 1] = (byte) (sample >> 8);
            }
        }
        AudioFormat format = new AudioFormat(rate, 16, 2, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, rate), AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }

    /** Uploads the tone and checks that the service kept it as the 8 kHz mono WAV Asterisk plays. */
    protected String uploadTone(String path) throws Exception {
        JsonNode answer = upload(path, "tone.wav", "audio/wav", toneWav());
        assertThat(answer.path("hasError").asBoolean()).as(answer.toString()).isFalse();
        String fileName = answer.path("result").path("fileName").asText();
        assertThat(answer.path("result").path("baseUrl").asText()).isEqualTo("/tmp/user-tmp-1/");
        AudioFormat converted = AudioSystem.getAudioFileFormat(new File("tmp/user-tmp-1/" + fileName)).getFormat();
        assertThat(converted.getSampleRate()).isEqualTo(8000f);
        assertThat(converted.getChannels()).isEqualTo(1);
        return fileName;
    }
}
