/**
 * Fast xorshift32 PRNG.
 */
final class XorShiftRandom {
    int state;

    XorShiftRandom(int seed) {
        // A seed of 0 is replaced by 1 because a zero state would stay zero forever.
        state = seed == 0 ? 1 : seed;
    }

    double nextDouble() {
        state ^= state << 13;
        state ^= state >>> 17;
        state ^= state << 5;
        return (state & 0xFFFFFFFFL) / 4294967296.0;
    }
}
