package com.cyletra.starplayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Equalizer settings of a list, stored as bytes in eqeffect.eqdata.
 */
public class StarEQDB implements Serializable {
	private static final long serialVersionUID = 1L;

	private int numBand;
	private int[] bandLvl;
	private int boost;
	private int reverb;

	public StarEQDB(int numBand, int[] bandLvl, int boost, int reverb) {
		this.numBand = numBand;
		this.bandLvl = bandLvl;
		this.boost = boost;
		this.reverb = reverb;
	}

	public int getBandNum() {
		return numBand;
	}

	public int getBandLvl(int band) {
		return bandLvl[band];
	}

	public int getBoost() {
		return boost;
	}

	public int getReverb() {
		return reverb;
	}

	public static byte[] toByteArray(StarEQDB eq) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(eq);
		oos.close();
		return bos.toByteArray();
	}

	public static StarEQDB toObject(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return (StarEQDB) ois.readObject();
		} finally {
			ois.close();
		}
	}
}
