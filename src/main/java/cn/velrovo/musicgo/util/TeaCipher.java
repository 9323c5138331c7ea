/*
 * Encrypts and decrypts byte arrays with 16-round TEA under a 16-byte key, chaining 8-byte blocks.
 * encryptRange lays out a header byte whose low three bits give the random pad count, that many
 * random bytes, two more random salt bytes, the data and seven zero bytes, and flushBlock
 * enciphers each full block. decryptRange walks the same layout back through processDecryptBlock
 * and checks the zero tail. Both keep their progress in instance fields that each call resets, so
 * one instance serves one call at a time.
 */
package cn.velrovo.musicgo.util;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Random;

/**
 * TEA block cipher (16 rounds per block) used in a chained mode with
 * random padding in front and seven zero bytes at the end.
 */
public class TeaCipher {

	/**
	 * Shared by every instance; supplies the header, pad and salt bytes.
	 */
	private static Random random = new SecureRandom();
	private boolean firstBlock = true;
	/**
	 * pendingIndex is the position inside the current 8-byte block, blockOffset where the next
	 * block starts, prevOffset the start of the previous ciphertext block, and consumed the input
	 * bytes already deciphered.
	 */
	private int pendingIndex, paddingCount,consumed, prevOffset, blockOffset;
	private byte[] output, pending, prevBlock, key;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream(8);
	
	/**
	 * Packs up to eight bytes big-endian; the final fold leaves a four-byte read as is, e.g. bytes
	 * 01 02 03 04 give 0x01020304 as an unsigned value.
	 */
	private static long readLongBE(byte[] input, int offset, int n) {
		long ret = 0;
		int end = offset + (n > 8 ? 8 : n);
		for (int i = offset; i < end; i++) {
			ret <<= 8;
			ret |= input[i] & 0xFF;
		}
		return (ret & 0xFFFFFFFFL) | (ret >>> 32);
	}
	
	/**
	 * Returns the plaintext, or null when the key is null, len is not a multiple of 8 or is under
	 * 16, the pad count leaves no room, or any of the seven trailing bytes is not zero.
	 */
	public byte[] decryptRange(byte[] input, int off, int len, byte[] k) {
		if (k == null)
			return null;
		prevOffset = 0;
		blockOffset = 0;
		key = k;
		byte inpArr[] = new byte[off + 8];
		if (len % 8 != 0 || len < 16)
			return null;
		// The first block holds the header byte; its low three bits are the pad count written by
		// encryptRange.
		prevBlock = decipherBlock(input, off);
		pendingIndex = prevBlock[0] & 7;
		// Subtracts the header byte, two salt bytes and seven zero bytes: for len 16 and pad 1, 16
		// - 1 - 10 = 5 plaintext bytes remain.
		int remaining = len - pendingIndex - 10;
		if (remaining < 0)
			return null;
		for (int j = off; j < inpArr.length; j++)
			inpArr[j] = 0;

		output = new byte[remaining];
		prevOffset = 0;
		blockOffset = 8;
		consumed = 8;
		// Steps past the header and pad bytes; the loop below then skips the two salt bytes.
		pendingIndex++;
		paddingCount = 1;
		do {
			if (paddingCount > 2)
				break;
			if (pendingIndex < 8) {
				pendingIndex++;
				paddingCount++;
			}
			if (pendingIndex == 8) {
				inpArr = input;
				if (!processDecryptBlock(input, off, len))
					return null;
			}
		} while (true);
		for (int pos = 0; remaining != 0;) {
			if (pendingIndex < 8) {
				// Undoes the chaining by XORing the deciphered block with the previous ciphertext
				// block, or with the zero array while still in the first block.
				output[pos] = (byte)(inpArr[prevOffset + off + pendingIndex] ^ prevBlock[pendingIndex]);
				pos++;
				remaining--;
				pendingIndex++;
			}
			if (pendingIndex == 8) {
				inpArr = input;
				prevOffset = blockOffset - 8;
				if (!processDecryptBlock(input, off, len))
					return null;
			}
		}

		// The seven zero bytes written by encryptRange serve as a check that key and data match.
		for (paddingCount = 1; paddingCount < 8;) {
			if (pendingIndex < 8) {
				if ((inpArr[prevOffset + off + pendingIndex] ^ prevBlock[pendingIndex]) != 0)
					return null;
				pendingIndex++;
			}
			if (pendingIndex == 8) {
				inpArr = input;
				prevOffset = blockOffset;
				if (!processDecryptBlock(input, off, len))
					return null;
			}
			paddingCount++;
		}
		
		return output;
	}
	
	public byte[] decrypt(byte[] src, byte[] k) {
		return decryptRange(src, 0, src.length, k);
	}
		
	/**
	 * With a null key the input array itself is returned as is.
	 */
	public byte[] encryptRange(byte[] input, int off, int len, byte[] k) {
		if (k == null)
			return input;
		
		pending = new byte[8];
		prevBlock = new byte[8];
		pendingIndex = 1;
		paddingCount = 0;
		prevOffset = 0;
		blockOffset = 0;
		key = k;
		firstBlock = true;
		// Pads so that header, pad, salt, data and zeros fill whole blocks: len 5 gives (5 + 10) %
		// 8 = 7, so one pad byte and a 16-byte output.
		pendingIndex = (len + 10) % 8;
		if (pendingIndex != 0) {
			pendingIndex = 8 - pendingIndex;
		}
		output = new byte[len + pendingIndex + 10];
		// Keeps the high five random bits and stores the pad count, 0 to 7, in the low three.
		pending[0] = (byte)(nextRandom() & 0xF8 | pendingIndex);
		for (int i = 1; i <= pendingIndex; i++) {
			pending[i] = (byte)(nextRandom() & 0xFF);
		}

		pendingIndex++;
		// A zeroed prevBlock makes both XORs in the first flushBlock leave the data unchanged.
		for (int j = 0; j < 8; j++)
			prevBlock[j] = 0;

		for (paddingCount = 1; paddingCount <= 2;) {
			if (pendingIndex < 8) {
				pending[pendingIndex++] = (byte)(nextRandom() & 0xFF);
				paddingCount++;
			}
			if (pendingIndex == 8) {
				flushBlock();
			}
		}

		// Whenever eight bytes are pending, flushBlock enciphers them and resets pendingIndex to
		// 0.
		for (int pos = off; len > 0;) {
			if (pendingIndex < 8) {
				pending[pendingIndex++] = input[pos++];
				len--;
			}
			if (pendingIndex == 8) {
				flushBlock();
			}
		}

		for (paddingCount = 1; paddingCount <= 7;) {
			if (pendingIndex < 8) {
				pending[pendingIndex++] = 0;
				paddingCount++;
			}
			if (pendingIndex == 8) {
				flushBlock();
			}
		}
		
		return output;
	}

	public byte[] encrypt(byte[] src, byte[] k) {
		return encryptRange(src, 0, src.length, k);
	}
	
	/**
	 * Sixteen TEA rounds on one 8-byte block; every sum is masked to 32 bits because the values
	 * live in longs, and key must hold at least 16 bytes.
	 */
	private byte[] encipherBlock(byte[] original) {
		long v0 = readLongBE(original, 0, 4);
		long v1 = readLongBE(original, 4, 4);
		long k0 = readLongBE(key, 0, 4);
		long k1 = readLongBE(key, 4, 4);
		long k2 = readLongBE(key, 8, 4);
		long k3 = readLongBE(key, 12, 4);
		long sum = 0;
		long delta = 0x9E3779B9L & 0xFFFFFFFFL;
		int i = 16;
		while (i-- > 0) {
			sum += delta;
			sum &= 0xFFFFFFFFL;
			v0 += ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
			v0 &= 0xFFFFFFFFL;
			v1 += ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
			v1 &= 0xFFFFFFFFL;
		}
		buffer.reset();
		writeInt((int) v0);
		writeInt((int) v1);
		return buffer.toByteArray();
	}
	
	
	/**
	 * Inverse of encipherBlock, applied to the 8 bytes starting at off.
	 */
	private byte [] decipherBlock (byte [] input, int off) {
		long v0 = readLongBE(input, off, 4);
		long v1 = readLongBE(input, off + 4, 4);
		long k0 = readLongBE(key, 0, 4);
		long k1 = readLongBE(key, 4, 4);
		long k2 = readLongBE(key, 8, 4);
		long k3 = readLongBE(key, 12, 4);
		// Starts at 16 times delta truncated to 32 bits, the sum encipherBlock reaches after its
		// last round.
		long sum = 0xE3779B90L & 0xFFFFFFFFL;
		long delta = 0x9E3779B9L & 0xFFFFFFFFL;
		int i = 16;
		while (i-- > 0) {
			v1 -= ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
			v1 &= 0xFFFFFFFFL;
			v0 -= ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
			v0 &= 0xFFFFFFFFL;
			sum -= delta;
			sum &= 0xFFFFFFFFL;
		}
		buffer.reset();
		writeInt((int) v0);
		writeInt((int) v1);
		return buffer.toByteArray();
	}
	
	/**
	 * ByteArrayOutputStream.write keeps only the low 8 bits, so each call stores one byte, most
	 * significant first.
	 */
	private void writeInt(int i) {
		buffer.write(i >>> 24);
		buffer.write(i >>> 16);
		buffer.write(i >>> 8);
		buffer.write(i);
	}
		
	private byte[] decipherInput(byte input[]) {
		return decipherBlock(input, 0);
	}
		
	/**
	 * XORs pending with the previous ciphertext block, enciphers it, then XORs the result with the
	 * previous block's pre-encipher input, which prevBlock keeps for the next call.
	 */
	private void flushBlock() {
		for (pendingIndex = 0; pendingIndex < 8;) {
			if (firstBlock)
				pending[pendingIndex] ^= prevBlock[pendingIndex];
			else
				pending[pendingIndex] ^= output[prevOffset + pendingIndex];
			pendingIndex++;
		}
		byte t[] = encipherBlock(pending);
		System.arraycopy(t, 0, output, blockOffset, 8);
		for (pendingIndex = 0; pendingIndex < 8; pendingIndex++)
			output[blockOffset + pendingIndex] ^= prevBlock[pendingIndex];

		System.arraycopy(pending, 0, prevBlock, 0, 8);
		prevOffset = blockOffset;
		blockOffset += 8;
		pendingIndex = 0;
		firstBlock = false;
	}
	
	/**
	 * XORs the next ciphertext block into prevBlock and deciphers it, advancing blockOffset and
	 * consumed by 8; once the input is used up it returns true without deciphering.
	 */
	private boolean processDecryptBlock(byte input[], int off, int len) {
		for (pendingIndex = 0; pendingIndex < 8;) {
			if (consumed + pendingIndex >= len)
				return true;
			prevBlock[pendingIndex] ^= input[blockOffset + off + pendingIndex];
			pendingIndex++;
		}

		prevBlock = decipherInput(prevBlock);
		if (prevBlock == null)
			return false;
		consumed += 8;
		blockOffset += 8;
		pendingIndex = 0;
		return true;
	}
	
	
	private int nextRandom() {
		return random.nextInt();
	}
	
}
