import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the right soft key answers no to the sound prompt. */
public class StartNoSoundTest {

	@Test
	public void soundNoLeavesMusicOff() throws Exception {
		Harness.toMenu(Harness.RSK);
		assertFalse(((Boolean) Harness.get(Harness.gsm(), "choice")).booleanValue());
		assertFalse(MenuScreen.musicOn);
	}
}
