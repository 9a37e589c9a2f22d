/*
 * Maps a country code to a fixed (latitude, longitude) pair taken from a table written inline as
 * text. The text is parsed into a map once, on the first lookup. After that, getCountryCenter only
 * uppercases the code and reads the map. A null code, or any code not in the table, gives null. To
 * add a country, add one "CODE LAT LON" entry to CENTERS; nothing else needs to change.
 */
package com.brivofen.data.models

/**
 * A fixed center point for each country, for placing a country's map dot and for when a
 * server's or user's own coordinates are missing.
 *
 * The points are the area centroids of each country's largest landmass in Natural Earth's 1:50m
 * admin-0 countries (public domain), rounded to 0.1 degree.
 */
object RegionalFallbackCoordinates {

    /** Center of the country with ISO 3166-1 alpha-2 [countryCode] (any case) as (lat, lon), or `null` if unknown. */
    fun getCountryCenter(countryCode: String?): Pair<Double, Double>? =
        countryCode?.let { centers[it.uppercase()] }

    private val centers: Map<String, Pair<Double, Double>> by lazy {
        // Entries run across the raw string's line breaks and indentation, and trim() strips them.
        // For example, "\n        AM 40.3 44.9" becomes "AM 40.3 44.9". The fields must be
        // separated by single spaces, because a doubled space gives an empty part that would be
        // read as a field. If a code appears twice, associate keeps the later value.
        CENTERS.split(';').associate { entry ->
            val (code, lat, lon) = entry.trim().split(' ')
            // Whole-number fields parse too: "AF 33.8 66" gives AF to (33.8, 66.0). Keys are
            // stored exactly as written, in upper case. That is why lookups uppercase their input:
            // "gb" becomes "GB" and yields (53.9, -2.5).
            code to (lat.toDouble() to lon.toDouble())
        }
    }

    /** `CODE LAT LON` entries, `;`-separated. */
    private const val CENTERS =
        """
        AD 42.5 1.6; AE 23.9 54.3; AF 33.8 66; AG 17.1 -61.8; AI 18.2 -63.1; AL 41.1 20;
        AM 40.3 44.9; AO -12.3 17.6; AQ -79.4 -47.8; AR -35.2 -65.2; AS -14.3 -170.7;
        AT 47.6 14.1; AU -25.6 134.4; AW 12.5 -70; AX 60.2 19.9; AZ 40.3 47.7; BA 44.2 17.8;
        BB 13.2 -59.6; BD 23.9 90.2; BE 50.6 4.6; BF 12.3 -1.8; BG 42.8 25.2; BH 26 50.5;
        BI -3.4 29.9; BJ 9.6 2.3; BL 17.9 -62.8; BM 32.3 -64.8; BN 4.5 114.6; BO -16.7 -64.7;
        BR -10.8 -53.1; BS 24.7 -78; BT 27.4 90.4; BW -22.2 23.8; BY 53.5 28; BZ 17.2 -88.7;
        CA 57.9 -102.4; CD -2.9 23.6; CF 6.6 20.5; CG -0.8 15.2; CH 46.8 8.2; CI 7.6 -5.6;
        CK -21.2 -159.8; CL -35.7 -71.3; CM 5.7 12.7; CN 36.6 103.8; CO 3.9 -73.1; CR 10 -84.2;
        CU 21.6 -78.9; CV 15.1 -23.6; CW 12.2 -69; CY 34.9 33; CZ 49.7 15.3; DE 51.1 10.4;
        DJ 11.7 42.6; DK 56.2 9.4; DM 15.4 -61.4; DO 18.9 -70.5; DZ 28.2 2.6; EC -1.4 -78.4;
        EE 58.7 25.8; EG 26.5 29.9; EH 24.2 -12.2; ER 15.4 38.8; ES 40.4 -3.6; ET 8.6 39.6;
        FI 64.5 26.3; FJ -17.8 178; FK -51.7 -58.8; FM 6.9 158.2; FO 62.2 -6.9; FR 46.6 2.5;
        GA -0.6 11.8; GB 53.9 -2.5; GD 12.1 -61.7; GE 42.2 43.5; GG 49.5 -2.6; GH 8 -1.2;
        GL 74.7 -41.4; GM 13.4 -15.4; GN 10.4 -10.9; GQ 1.6 10.5; GR 39.5 22.6; GS -54.4 -36.7;
        GT 15.7 -90.4; GU 13.4 144.8; GW 12.1 -14.9; GY 4.8 -59; HK 22.4 114.1; HM -53.1 73.5;
        HN 14.8 -86.6; HR 45.2 16.4; HT 18.9 -72.7; HU 47.2 19.4; ID -0.2 114; IE 53.2 -8.1;
        IL 31.5 35; IM 54.2 -4.5; IN 22.9 79.6; IO -7.3 72.4; IQ 33 43.7; IR 32.6 54.3;
        IS 65 -18.6; IT 43.5 12.1; JE 49.2 -2.1; JM 18.2 -77.3; JO 31.2 36.8; JP 36.7 138;
        KE 0.6 37.8; KG 41.5 74.5; KH 12.7 104.9; KI 1.9 -157.4; KM -11.7 43.3; KN 17.3 -62.7;
        KP 40.2 127.2; KR 36.5 127.9; KW 29.3 47.6; KY 19.3 -81.3; KZ 48.2 67.3; LA 18.5 103.7;
        LB 33.9 35.9; LC 13.9 -61; LI 47.1 9.5; LK 7.6 80.7; LR 6.5 -9.3; LS -29.6 28.2;
        LT 55.3 23.9; LU 49.8 6.1; LV 56.9 24.9; LY 27 18; MA 29.8 -8.5; MC 43.8 7.4;
        MD 47.2 28.5; ME 42.8 19.2; MF 18.1 -63.1; MG -19.4 46.7; MH 7.1 171.2; MK 41.6 21.7;
        ML 17.3 -3.5; MM 21.2 96.5; MN 46.8 103.1; MO 22.2 113.5; MP 15.2 145.7; MR 20.3 -10.3;
        MS 16.7 -62.2; MT 35.9 14.4; MU -20.3 57.6; MV 4.2 73.5; MW -13.2 34.3; MX 23.9 -102.5;
        MY 3.6 114.7; MZ -17.3 35.5; NA -22.1 17.2; NC -21.3 165.5; NE 17.4 9.4; NF -29.1 167.9;
        NG 9.6 8.1; NI 12.8 -85; NL 52.3 5.6; NO 64.2 13.9; NP 28.2 83.9; NR -0.5 166.9;
        NU -19 -169.9; NZ -44 170.5; OM 20.6 56.1; PA 8.5 -80.1; PE -9.2 -74.4; PF -17.7 -149.4;
        PG -6.6 144.2; PH 16 121.4; PK 29.9 69.3; PL 52.1 19.4; PM 46.9 -56.3; PN -24.4 -128.3;
        PR 18.2 -66.5; PS 31.9 35.2; PT 39.7 -8; PW 7.5 134.6; PY -23.2 -58.4; QA 25.3 51.2;
        RO 45.9 25; RS 44.2 20.8; RU 61.7 99.7; RW -2 29.9; SA 24.1 44.5; SB -9.6 160.2;
        SC -4.7 55.5; SD 16 29.9; SE 62.8 16.7; SG 1.4 103.8; SH -16 -5.7; SI 46.1 14.8;
        SK 48.7 19.5; SL 8.6 -11.8; SM 43.9 12.5; SN 14.4 -14.5; SO 4.8 45.7; SR 4.1 -55.9;
        SS 7.3 30.2; ST 0.2 6.6; SV 13.7 -88.9; SX 18.1 -63.1; SY 35 38.5; SZ -26.6 31.5;
        TC 21.8 -71.7; TD 15.3 18.6; TF -49.3 69.5; TG 8.5 1; TH 15.1 101; TJ 38.5 71;
        TL -8.8 125.9; TM 39.1 59.4; TN 34.1 9.5; TO -21.2 -175.2; TR 39 35.4; TT 10.4 -61.3;
        TW 23.8 121; TZ -6.3 34.8; UA 49.2 31.3; UG 1.3 32.4; US 39.5 -99.1; UY -32.8 -56;
        UZ 41.8 63.1; VA 41.9 12.4; VC 13.3 -61.2; VE 7.1 -66.2; VG 18.4 -64.6; VI 17.7 -64.8;
        VN 16.7 106.3; VU -15.2 166.8; WF -14.3 -178.1; WS -13.6 -172.4; YE 15.9 47.5;
        ZA -29 25.2; ZM -13.5 27.8; ZW -19 29.9
        """
}
