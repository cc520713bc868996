/**
 * Visual theme of a stage: palettes, decor indices and effect flags.
 */
final class StageTheme {
    /**
     * The display string passed first to create, for example "SUNNY MEADOW".
     */
    String name;
    /**
     * Every world passes exactly three entries here, as it does for every palette except
     * ledgeColors.
     */
    int[] skyColors;
    int[] farColors;
    int[] midColors;
    int[] surfaceColors;
    int[] groundColors;
    int[] brickColors;
    int[] stoneColors;
    int[] pipeColors;
    /**
     * Every world passes exactly two entries for this palette.
     */
    int[] ledgeColors;
    /**
     * Always non-null, because create substitutes a default three-entry palette when null is
     * passed.
     */
    int[] hazardColors;
    /**
     * Lists vary in length from 3 to 6 and may repeat an index, as in {0, 0, 1, 2, 3, 4}.
     */
    int[] decorTypes;
    /**
     * This value is 0 in five of the eight worlds.
     */
    int skyColor;
    int farHillStyle;
    int nearHillStyle;
    int surfaceStyle;
    int groundPattern;
    /**
     * Takes the values 0, 1 and 2 across the worlds; the type 1 and 2 worlds also supply their own
     * hazardColors.
     */
    int hazardType;
    int musicId;
    /**
     * Ranges from -3 to 5 in the table, so it may be negative.
     */
    int musicParam;
    /**
     * None of these flags is a parameter of create, so they default to false and the static block
     * sets them afterwards.
     */
    boolean hasClouds;
    boolean hasCeiling;
    boolean hasIce;
    boolean hasSnow;
    boolean hasStars;
    boolean hasLava;

    /**
     * Indexed by world number minus one, 0 to 7; the static block fills every slot.
     */
    static final StageTheme[] worlds = new StageTheme[8];

    static {
        // Each create call passes its arguments in the parameter order of create.
        StageTheme t;
        // World 1: Sunny Meadow
        t = create("SUNNY MEADOW",
            new int[]{-2364, -136810, -272530}, -866738, 0,
            new int[]{-5645452, -7945126, -2953056}, 8,
            new int[]{-10506175, -12613067, -7088022}, 0,
            0,
            new int[]{-5708182, -10504132, -13665749},
            new int[]{-3569070, -6529227, -9552604},
            new int[]{-1007504, -3644356, -10868196},
            new int[]{-2053514, -5409726, -9550812},
            new int[]{-5708182, -11556806, -14460382},
            new int[]{-2581926, -8762838},
            0, null, new int[]{0, 0, 1, 2, 3, 4}, 0, 0);
        // Flags must be set after create returns and before the theme is stored.
        t.hasClouds = true;
        // Each theme is stored at its world number minus one.
        worlds[0] = t;
        // World 2: Sunset Dunes
        t = create("SUNSET DUNES",
            new int[]{-6984, -15224, -615070}, 0, 1,
            new int[]{-1064836, -2514854, -139098}, 3,
            new int[]{-3044784, -5741510, -1003408}, 2,
            1,
            new int[]{-3912, -733320, -3566017},
            new int[]{-1920414, -4027326, -7710168},
            new int[]{-735106, -3369916, -9549282},
            new int[]{-1262480, -4422344, -8761312},
            new int[]{-7345960, -13653864, -15441830},
            new int[]{-3632056, -9549282},
            0, null, new int[]{5, 5, 6, 8, 7}, 1, 0);
        t.hasClouds = true;
        worlds[1] = t;
        // World 3: Crystal Cavern
        t = create("CRYSTAL CAVERN",
            new int[]{-15393994, -14932664, -14274210}, -13747602, 7,
            new int[]{-13878678, -14537128, -12364145}, 3,
            new int[]{-13352332, -14142365, -11706208}, 6,
            2,
            new int[]{-6504208, -10650952, -13417350},
            new int[]{-11771232, -13088386, -14340260},
            new int[]{-8416564, -11377764, -14801336},
            new int[]{-7956792, -11049058, -13748122},
            new int[]{-3105546, -7712576, -11787152},
            new int[]{-7956792, -13748122},
            0, null, new int[]{9, 9, 10, 6}, 2, 0);
        t.hasCeiling = true;
        worlds[2] = t;
        // World 4: Frost Peaks
        t = create("FROST PEAKS",
            new int[]{-722177, -2691585, -5318409}, -3874054, 2,
            new int[]{-5977878, -8213544, -1}, 9,
            new int[]{-11761012, -13342096, -9787230}, 1,
            3,
            new int[]{-1, -2297857, -6503196},
            new int[]{-7554334, -10448702, -12688234},
            new int[]{-3348741, -7686435, -12688234},
            new int[]{-2691329, -7160094, -11897690},
            new int[]{-621190, -4179382, -9430486},
            new int[]{-5714454, -12688234},
            1, new int[]{-4200193, -10178330, -13997400}, new int[]{11, 11, 12, 6}, 0, 2);
        t.hasClouds = true;
        t.hasIce = true;
        t.hasSnow = true;
        worlds[3] = t;
        // World 5: Vine Jungle
        t = create("VINE JUNGLE",
            new int[]{-2951994, -6759250, -10306414}, 0, 4,
            new int[]{-12148624, -13665707, -9254770}, 8,
            new int[]{-13731270, -14722516, -11622322}, 0,
            0,
            new int[]{-5051296, -9781190, -13665749},
            new int[]{-8627142, -10731479, -12965862},
            new int[]{-5733298, -9152976, -13754352},
            new int[]{-7299474, -10588606, -13352929},
            new int[]{-735142, -3896798, -9811440},
            new int[]{-7049156, -11914216},
            1, new int[]{-8460580, -13982560, -15373718}, new int[]{13, 8, 3, 13, 6}, 1, -2);
        // Vine Jungle is the only world that sets no effect flag.
        worlds[4] = t;
        // World 6: Magma Forge
        t = create("MAGMA FORGE",
            new int[]{-14020833, -11397079, -7722197}, 0, 5,
            new int[]{-11789524, -13102559, -8639428}, 3,
            new int[]{-12969434, -14020584, -10605512}, 4,
            2,
            new int[]{-2853804, -7455684, -11920860},
            new int[]{-10736582, -12444372, -14151654},
            new int[]{-7451052, -10736586, -14676972},
            new int[]{-8631206, -11523014, -14019552},
            new int[]{-86476, -3118566, -8769528},
            new int[]{-8631206, -14019552},
            2, new int[]{-71839, -86476, -1819836}, new int[]{6, 14, 7}, 3, -3);
        t.hasLava = true;
        // Magma Forge is the only world with hasLava set.
        worlds[5] = t;
        // World 7: Cloud Citadel
        t = create("CLOUD CITADEL",
            new int[]{-1903361, -5055233, -8209160}, 0, 6,
            new int[]{-1, -1904385, -1}, 10,
            new int[]{-3614988, -6508324, -1116929}, 3,
            4,
            new int[]{-1, -1116929, -4665360},
            new int[]{-2036997, -4403730, -7296814},
            new int[]{-10098, -1924020, -8761312},
            new int[]{-854273, -3878158, -8416060},
            new int[]{-3105546, -7712576, -11787152},
            new int[]{-1, -6639396},
            0, null, new int[]{15, 16, 3}, 0, 5);
        t.hasClouds = true;
        worlds[6] = t;
        // World 8: Iron Fortress
        t = create("IRON FORTRESS",
            new int[]{-15921890, -15329742, -14540210}, 0, 11,
            new int[]{-14276022, -14934214, -11686}, 11,
            new int[]{-13485984, -14407604, -34198}, 5,
            5,
            new int[]{-3748130, -7695702, -11906968},
            new int[]{-10722172, -12433310, -14012862},
            new int[]{-7564116, -10722172, -14670790},
            new int[]{-5985084, -9669486, -13222826},
            new int[]{-1549734, -6283216, -10874848},
            new int[]{-5985084, -13222826},
            0, null, new int[]{17, 18, 19, 15}, 3, 0);
        t.hasStars = true;
        // Iron Fortress is the only world with hasStars set.
        worlds[7] = t;
    }

    /**
     * The parameter order differs from the field declaration order; for example, skyColor follows
     * skyColors and farHillStyle comes before farColors. Arrays are stored by reference.
     */
    private static StageTheme create(String name, int[] skyColors, int skyColor, int farHillStyle,
                                     int[] farColors, int nearHillStyle, int[] midColors,
                                     int surfaceStyle, int groundPattern, int[] surfaceColors,
                                     int[] groundColors, int[] brickColors, int[] stoneColors,
                                     int[] pipeColors, int[] ledgeColors, int hazardType,
                                     int[] hazardColors, int[] decorTypes, int musicId,
                                     int musicParam) {
        StageTheme t = new StageTheme();
        t.name = name;
        t.skyColors = skyColors;
        t.skyColor = skyColor;
        t.farHillStyle = farHillStyle;
        t.farColors = farColors;
        t.nearHillStyle = nearHillStyle;
        t.midColors = midColors;
        t.surfaceStyle = surfaceStyle;
        t.groundPattern = groundPattern;
        t.surfaceColors = surfaceColors;
        t.groundColors = groundColors;
        t.brickColors = brickColors;
        t.stoneColors = stoneColors;
        t.pipeColors = pipeColors;
        t.ledgeColors = ledgeColors;
        t.hazardType = hazardType;
        // hazardColors falls back to a default palette
        t.hazardColors = hazardColors != null ? hazardColors
                                               : new int[]{-6303489, -10841888, -14005600};
        // decorTypes is stored as passed, with no null check.
        t.decorTypes = decorTypes;
        t.musicId = musicId;
        t.musicParam = musicParam;
        return t;
    }
}
