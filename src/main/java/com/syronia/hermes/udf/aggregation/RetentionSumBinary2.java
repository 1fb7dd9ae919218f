/*
 * Folds binary retention records, one per row, into a single state slice and emits the result as a
 * nested double array. input builds the slice and writes its header from the first row's
 * arguments. It then sends each row, by groupAttrIndex and mode, to one of four scene routines.
 * These decode the row's begin bitmap and two-bit step flags through getSecondValue, then bump
 * counters and look values. combine adds a second slice of the same layout into the first, and
 * output walks the rows; both take their sizes only from the stored header, so every row and every
 * merged state must use the same parameters.
 */
package com.syronia.hermes.udf.aggregation;

import static io.trino.spi.type.DoubleType.DOUBLE;

import java.util.List;

import com.syronia.hermes.udf.state.SliceState;
import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.PageBuilder;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.Type;

/**
 * Aggregates retention counts into one binary state slice. Layout: an 11-byte header (int
 * beginLength at 0, int endLength at 4, then bytes lookAttrAgg, groupAttrIndex and mode), then int
 * counters, then, when lookAttrAgg > 0 and the state is not grouped, double look values.
 */
@AggregationFunction("retention_sum_binary")
public class RetentionSumBinary2 extends AggreBase {

	private static final int LOOKVALUE_LENGTH = 8;
	/**
	 * Marks a look value slot that holds nothing yet; allocation fills look slots with it, and it
	 * is compared after widening to double.
	 */
	private static final int lookAttrDefault = -1632109958;

	/**
	 * Two ints (beginLength, endLength) plus three bytes (lookAttrAgg, groupAttrIndex, mode).
	 */
	private static final int FLAG_LENGTH = 11;

	/**
	 * Begin flags packed one bit each, so a bitmap byte covers 8 begin indices.
	 */
	private static final int FIRST_EACH_STEPS = 8;
	/**
	 * Step flags are two bits each, four per byte.
	 */
	private static final int SECOND_EACH_STEPS = 4;

	/**
	 * groupAttrIndex values 1 and 0 route input to the grouped routines, whose state keeps a
	 * single counter row shared by all begin indices.
	 */
	private static final int LOOK_ATTR = 1;
	private static final int GROUPBY_ATTR = 0;

	@InputFunction
	public static void input(SliceState state, @SqlType(StandardTypes.VARBINARY) Slice value,
			@SqlType(StandardTypes.INTEGER) long beginLength, @SqlType(StandardTypes.INTEGER) long endLength,
			@SqlType(StandardTypes.INTEGER) long lookAttrAgg, @SqlType(StandardTypes.INTEGER) long groupAttrIndex,
			@SqlType(StandardTypes.INTEGER) long mode) {

		// Null only before the first row; that row's arguments fix the slice layout for the whole
		// group.
		Slice slice = state.getSlice();

		if (slice == null) {

			// header (beginLength, endLength, lookAttrAgg, groupAttrIndex, mode), then int counters,
			// then optional double look values
			int maxLength = 4 * (int) beginLength * ((int) endLength + 2) + FLAG_LENGTH + FLAG_LENGTH - FLAG_LENGTH;

			// Default size is the header plus beginLength rows of endLength + 2 ints: for
			// beginLength 3 and endLength 5, 11 + 4*3*7 = 95 bytes. A grouped state keeps one row:
			// 4*7 + 11 = 39 bytes.
			if (groupAttrIndex >= 0) {
				maxLength = 4 * ((int) endLength + 2) + FLAG_LENGTH;
				slice = Slices.allocate(maxLength);
			} else if (lookAttrAgg > 0) {
				// Adds beginLength*(endLength+1) doubles after the counters (3*6*8 = 144 bytes,
				// 239 total); each is preset to the sentinel so the first real value replaces it
				// rather than combining with it.
				maxLength = maxLength + (int) beginLength * ((int) endLength + 1) * LOOKVALUE_LENGTH;
				slice = Slices.allocate(maxLength);
				for (int i = 0; i < beginLength * (endLength + 1); i++)
					slice.setDouble(4 * (int) beginLength * ((int) endLength + 2) + FLAG_LENGTH + i * LOOKVALUE_LENGTH,
							lookAttrDefault);
			} else {
				slice = Slices.allocate(maxLength);
			}

			slice.setInt(0, (int) beginLength);
			slice.setInt(4, (int) endLength);

			// Stored as single bytes, so values outside -128..127 are truncated; a negative
			// groupAttrIndex reads back negative through getByte.
			slice.setByte(8, (int) lookAttrAgg);
			slice.setByte(9, (int) groupAttrIndex);
			slice.setByte(10, (int) mode);
		}

		// Only 0 and 1 select the grouped routines; any other value, negative included, uses the
		// per-begin routines. Modes 0 and 1 count consecutive runs, and other modes count each
		// step on its own.
		if (groupAttrIndex == LOOK_ATTR || groupAttrIndex == GROUPBY_ATTR) {

			if (mode == 0 || mode == 1)
				groupContiScene(slice, (int) beginLength, (int) endLength, (int) mode, value);
			else
				groupScene(slice, (int) beginLength, (int) endLength, value);

		} else {

			if (mode == 0 || mode == 1)
				baseContiScene(slice, (int) beginLength, (int) endLength, value, (byte) mode, (byte) lookAttrAgg);

			else
				baseScene(slice, (int) beginLength, (int) endLength, value, (byte) lookAttrAgg);
		}

		state.setSlice(slice);
	}

	@CombineFunction
	public static void combine(SliceState state, SliceState otherState) {
		Slice slice = state.getSlice();
		Slice otherSlice = otherState.getSlice();

		// An empty state adopts the other state's slice as is.
		if (slice != null) {

			int endLength = slice.getInt(4);
			byte lookAttrAgg = slice.getByte(8);
			byte groupAttrIndex = slice.getByte(9);

			// A grouped state has a single row whatever beginLength says.
			int beginLength = groupAttrIndex >= 0 ? 1 : slice.getInt(0);

			int length = beginLength * (endLength + 2);

			// Counters are summed int by int, which relies on both slices having the same header.
			for (int i = 0; i < length; i++) {

				slice.setInt(i * 4 + FLAG_LENGTH,
						otherSlice.getInt(i * 4 + FLAG_LENGTH) + slice.getInt(i * 4 + FLAG_LENGTH));
			}

			// Merges by lookAttrAgg: 1 sums, 2 keeps the max, 3 keeps the min. A sentinel here
			// takes the other side's value, even if that is also a sentinel; a sentinel on the
			// other side leaves this slot unchanged.
			if (lookAttrAgg > 0 && groupAttrIndex < 0) {

				int this_pos;
				Double this_value;
				Double other_value;
				int valueLength = beginLength * (endLength + 1);

				for (int i = 0; i < valueLength; i++) {

					// For beginLength 3, endLength 5 and i 2: 11 + 84 + 16 = 111.
					this_pos = FLAG_LENGTH + 4 * beginLength * (endLength + 2) + i * LOOKVALUE_LENGTH;

					this_value = slice.getDouble(this_pos);
					other_value = otherSlice.getDouble(this_pos);

					switch (lookAttrAgg) {

					case 1:
						if (this_value == lookAttrDefault)
							slice.setDouble(this_pos, other_value);
						else if (other_value != lookAttrDefault)
							slice.setDouble(this_pos, this_value + other_value);

						break;

					case 2:
						if (this_value == lookAttrDefault)
							slice.setDouble(this_pos, other_value);
						else if (other_value != lookAttrDefault)
							slice.setDouble(this_pos, other_value >= this_value ? other_value : this_value);

						break;

					case 3:
						if (this_value == lookAttrDefault)
							slice.setDouble(this_pos, other_value);
						else if (other_value != lookAttrDefault)
							slice.setDouble(this_pos, other_value <= this_value ? other_value : this_value);

						break;
					}
				}
			}

			state.setSlice(slice);
		} else
			state.setSlice(otherSlice);

	}

	/**
	 * Emits one array per cohort: its index, endLength + 2 counters, then endLength + 1 look
	 * values if lookAttrAgg > 0 and the state is not grouped.
	 */
	@OutputFunction("array(array(double))")
	public static void output(SliceState state, BlockBuilder out) {
		Slice slice = state.getSlice();

		// A group that saw no rows yields SQL null.
		if (slice == null) {
			out.appendNull();
			return;
		}

		// Builds one array-of-arrays value in a scratch PageBuilder, then copies its last position
		// into out.
		List<Type> types = ImmutableList.of(doubleArrayType);

		PageBuilder pageBuilder = new PageBuilder(types);

		BlockBuilder blockBuilder = pageBuilder.getBlockBuilder(0);

		BlockBuilder entryBuilder = blockBuilder.beginBlockEntry();

		int endLength = slice.getInt(4);
		byte lookAttrAgg = slice.getByte(8);
		byte groupAttrIndex = slice.getByte(9);

		int beginLength = groupAttrIndex >= 0 ? 1 : slice.getInt(0);

		int length = beginLength * (endLength + 2);

		for (int i = 0; i < beginLength; i++) {

			BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();

			// Each row opens with its cohort index i, then the endLength + 2 counters.
			DOUBLE.writeDouble(arrayBuilder, i);

			int startPos = i * (endLength + 2) * 4 + FLAG_LENGTH;

			for (int j = 0; j < endLength + 2; j++) {
				DOUBLE.writeDouble(arrayBuilder, slice.getInt(startPos + j * 4));
			}

			if (lookAttrAgg > 0 && groupAttrIndex < 0) {

				// Look values sit after all counter rows; row i starts (endLength+1) doubles
				// further per index.
				int startValuePos = beginLength * (endLength + 2) * 4 + FLAG_LENGTH + i * (endLength + 1) * LOOKVALUE_LENGTH;

				for (int j = 0; j < endLength + 1; j++) {

					DOUBLE.writeDouble(arrayBuilder, slice.getDouble(startValuePos + j * LOOKVALUE_LENGTH));
				}
			}

			entryBuilder.closeEntry();
		}

		// Ungrouped output ends with a row of 2*endLength + 4 values of -1 (14 for endLength 5),
		// whatever lookAttrAgg is.
		if (groupAttrIndex < 0) {

			BlockBuilder arrayBuilder = entryBuilder.beginBlockEntry();

			DOUBLE.writeDouble(arrayBuilder, -1);

			for (int j = 0; j < endLength + 2 + endLength + 1; j++) {
				DOUBLE.writeDouble(arrayBuilder, -1);
			}

			entryBuilder.closeEntry();
		}

		blockBuilder.closeEntry();

		pageBuilder.declarePosition();

		doubleArrayType.writeObject(out, doubleArrayType.getObject(blockBuilder, blockBuilder.getPositionCount() - 1));
	}

	/**
	 * Reads the two-bit flag for pair index indexBegin+indexEnd, in the section after the begin
	 * bitmap, low bits first. For indexBegin 2, indexEnd 3 and firstByteLength 1, sum 5 gives byte
	 * 2, bits 2–3. The int mask keeps the byte's sign out, so the result is 0..3.
	 */
	private static Byte getSecondValue(int indexBegin, int indexEnd, int firstByteLength, Slice value) {

		int flagBytePosSecond = (indexEnd + indexBegin) / 4 + firstByteLength * 1;
		int flagBitPosSecond = (indexEnd + indexBegin) % 4;
		Byte flag = (byte) ((value.getByte(flagBytePosSecond) & (3 << flagBitPosSecond * 2)) >> flagBitPosSecond * 2);

		return flag;
	}

	/**
	 * Counts each row once in the shared row: maxConti is the furthest indexEnd reached by an
	 * unbroken run from 0 across all active begins.
	 */
	private static void groupContiScene(Slice slice, int beginLength, int endLength, int mode, Slice value) {

		int indexBegin;
		int indexEnd;
		int flagBytePosFirst;
		int flagBitPosFirst;
		int startPosition;
		Byte flag;
		int is_user = 0;
		int maxConti = -1;
		// Ceiling division: 10 begin indices need 2 bitmap bytes, and 10 + 5 pair indices need 4
		// flag bytes.
		int firstByteLength = (beginLength % 8) == 0 ? beginLength / 8 : beginLength / 8 + 1;
		int secondByteLength = ((endLength + beginLength) % 4) == 0 ? (endLength + beginLength) / 4
				: (endLength + beginLength) / 4 + 1;

		for (indexBegin = 0; indexBegin < beginLength; indexBegin++) {

			flagBytePosFirst = indexBegin / 8;
			flagBitPosFirst = indexBegin % 8;
			startPosition = indexBegin * (endLength + 2) * 4 + FLAG_LENGTH;

			// Tests bit indexBegin%8 of byte indexBegin/8.
			if (((value.getByte(flagBytePosFirst) & (1 << flagBitPosFirst)) >> flagBitPosFirst) != 0) {

				is_user = 1;

				for (indexEnd = 0; indexEnd < endLength + 1; indexEnd++) {

					flag = getSecondValue(indexBegin, indexEnd, firstByteLength, value);

					// Mode 0 continues on flag 1, or on flag 2 past index 0; mode 1 continues on
					// flag 0, or on flag 2 at index 0. Flag 3 ends the run in both.
					if ((mode == 0 && (flag == 1 || (flag == 2 && indexEnd != 0)))
							|| (mode == 1 && (flag == 0 || (flag == 2 && indexEnd == 0)))) {

						maxConti = indexEnd >= maxConti ? indexEnd : maxConti;

						// No later begin can raise maxConti past endLength.
						if (maxConti == endLength)
							break;
					} else
						break;
				}
			}
		}

		// Runs reaching 2 and 4 give maxConti 4, so slots for indexEnd 0..4 each gain 1; maxConti
		// -1 adds nothing.
		for (int i = 0; i < maxConti + 1; i++)
			slice.setInt(FLAG_LENGTH + (i + 1) * 4, 1 + slice.getInt(FLAG_LENGTH + (i + 1) * 4));

		// Slot 0 counts the row once if any begin bit is set.
		slice.setInt(FLAG_LENGTH, slice.getInt(FLAG_LENGTH) + is_user);

	}

	/**
	 * For each indexEnd, the row counts once if any active begin has flag 1, or flag 2 past index
	 * 0.
	 */
	private static void groupScene(Slice slice, int beginLength, int endLength, Slice value) {

		int indexBegin;
		int indexEnd;
		int flagBytePosFirst;
		int flagBitPosFirst;

		Byte flag;
		int is_user = 0;
		int firstByteLength = (beginLength % 8) == 0 ? beginLength / 8 : beginLength / 8 + 1;
		int secondByteLength = ((endLength + beginLength) % 4) == 0 ? (endLength + beginLength) / 4
				: (endLength + beginLength) / 4 + 1;

		for (indexEnd = 0; indexEnd < endLength + 1; indexEnd++) {

			for (indexBegin = 0; indexBegin < beginLength; indexBegin++) {

				flagBytePosFirst = indexBegin / 8;
				flagBitPosFirst = indexBegin % 8;

				if (((value.getByte(flagBytePosFirst) & (1 << flagBitPosFirst)) >> flagBitPosFirst) != 0) {

					is_user = 1;

					flag = getSecondValue(indexBegin, indexEnd, firstByteLength, value);

					if (flag == 1 || (flag == 2 && indexEnd != 0)) {

						slice.setInt(FLAG_LENGTH + (indexEnd + 1) * 4,
								1 + slice.getInt(FLAG_LENGTH + (indexEnd + 1) * 4));

						// Stops at the first qualifying begin so several begins cannot count the
						// same row twice for one indexEnd.
						break;
					}
				}
			}
		}

		slice.setInt(FLAG_LENGTH, slice.getInt(FLAG_LENGTH) + is_user);
	}

	/**
	 * Per active begin, counts the cohort, then counts each step of the unbroken run starting at
	 * indexEnd 0, also folding in look values.
	 */
	private static void baseContiScene(Slice slice, int beginLength, int endLength, Slice value, Byte mode,
			Byte lookAttrAgg) {

		int indexBegin;
		int indexEnd;
		int flagBytePosFirst;
		int flagBitPosFirst;

		int startPosition;
		Byte flag;
		Double lookValue;
		int firstByteLength = (beginLength % 8) == 0 ? beginLength / 8 : beginLength / 8 + 1;
		int secondByteLength = ((endLength + beginLength) % 4) == 0 ? (endLength + beginLength) / 4
				: (endLength + beginLength) / 4 + 1;

		for (indexBegin = 0; indexBegin < beginLength; indexBegin++) {

			flagBytePosFirst = indexBegin / 8;
			flagBitPosFirst = indexBegin % 8;

			if (((value.getByte(flagBytePosFirst) & (1 << flagBitPosFirst)) >> flagBitPosFirst) != 0) {

				startPosition = indexBegin * (endLength + 2) * 4 + FLAG_LENGTH;

				// Slot 0 of the begin's row is its cohort size.
				slice.setInt(startPosition, slice.getInt(startPosition) + 1);

				for (indexEnd = 0; indexEnd < endLength + 1; indexEnd++) {

					flag = getSecondValue(indexBegin, indexEnd, firstByteLength, value);

					// Mode 0 stops at flag 0, or flag 2 at index 0; mode 1 never stops at index 0
					// and stops at the first nonzero flag after it.
					if ((mode == 0 && (flag == 0 || (flag == 2 && indexEnd == 0)))
							|| (mode == 1 && indexEnd > 0 && flag > 0))
						break;

					// Mode 1 does not count indexEnd 0 itself.
					if (mode != 1 || indexEnd != 0) {

						slice.setInt(startPosition + (indexEnd * 4) + 4,
								slice.getInt(startPosition + (indexEnd * 4) + 4) + 1);

						if (lookAttrAgg > 0) {

							// Doubles follow both flag sections, one per pair index:
							// firstByteLength 1, 4 flag bytes and pair 5 give offset 5 + 40 = 45.
							lookValue = value.getDouble(
									(firstByteLength + secondByteLength) * 1 + (indexBegin + indexEnd) * 8);

							if (lookValue != lookAttrDefault)
								updateLookValue(slice, lookAttrAgg, lookValue, beginLength, endLength, indexBegin,
										indexEnd);

						}
					}
				}
			}
		}
	}

	/**
	 * Like the run routine, but every qualifying step counts on its own, with no early stop.
	 */
	private static void baseScene(Slice slice, int beginLength, int endLength, Slice value, Byte lookAttrAgg) {

		int indexBegin;
		int indexEnd;
		int flagBytePosFirst;
		int flagBitPosFirst;
		int startPosition;
		Byte flag;
		Double lookValue;

		int firstByteLength = (beginLength % FIRST_EACH_STEPS) == 0 ? beginLength / 8 : beginLength / 8 + 1;
		int secondByteLength = ((endLength + beginLength) % SECOND_EACH_STEPS) == 0 ? (endLength + beginLength) / 4
				: (endLength + beginLength) / 4 + 1;

		for (indexBegin = 0; indexBegin < beginLength; indexBegin++) {

			flagBytePosFirst = indexBegin / 8;
			flagBitPosFirst = indexBegin % 8;

			if (((value.getByte(flagBytePosFirst) & (1 << flagBitPosFirst)) >> flagBitPosFirst) != 0) {

				startPosition = indexBegin * (endLength + 2) * 4 + FLAG_LENGTH;
				slice.setInt(startPosition, slice.getInt(startPosition) + 1);

				for (indexEnd = 0; indexEnd < endLength + 1; indexEnd++) {

					flag = getSecondValue(indexBegin, indexEnd, firstByteLength, value);

					// Flag 2 counts only past index 0; flags 0 and 3 never count.
					if (flag == 1 || (flag == 2 && indexEnd > 0)) {

						slice.setInt(startPosition + (indexEnd * 4) + 4,
								slice.getInt(startPosition + (indexEnd * 4) + 4) + 1);

						if (lookAttrAgg > 0) {

							lookValue = value.getDouble(
									(firstByteLength + secondByteLength) * 1 + (indexBegin + indexEnd) * 8);

							if (lookValue != lookAttrDefault)
								updateLookValue(slice, lookAttrAgg, lookValue, beginLength, endLength, indexBegin,
										indexEnd);
						}
					}
				}
			}
		}
	}

	private static void updateLookValue(Slice slice, int flag, Double value, int beginLength, int endLength,
			int indexBegin, int indexEnd) {

		int this_pos;

		// For beginLength 3, endLength 5, indexBegin 1 and indexEnd 2: 11 + 84 + 48 + 16 = 159.
		int startPositionValue = FLAG_LENGTH + 4 * beginLength * (endLength + 2)
				+ indexBegin * (endLength + 1) * LOOKVALUE_LENGTH;

		this_pos = startPositionValue + indexEnd * LOOKVALUE_LENGTH;

		// The first value stored in a slot replaces the sentinel whatever the aggregation.
		if (slice.getDouble(this_pos) == lookAttrDefault) {
			slice.setDouble(this_pos, value);
			return;
		}

		// 1 sums, 2 keeps the max, 3 keeps the min; any other flag leaves the slot as it is.
		switch (flag) {

		case 1:
			slice.setDouble(this_pos, slice.getDouble(this_pos) + value);

			break;

		case 2:
			slice.setDouble(this_pos,
					slice.getDouble(this_pos) >= value ? slice.getDouble(this_pos) : value);

			break;

		case 3:
			slice.setDouble(this_pos,
					slice.getDouble(this_pos) <= value ? slice.getDouble(this_pos) : value);

			break;

		}
	}
}
