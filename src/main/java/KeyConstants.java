/**
 * Holds only byte constants, with no state or methods, in three blocks. The first six names take 0
 * to 5. The block KEY_7 to KEY_116 assigns each value from 0 to 109 exactly once, mostly in name
 * order. The block from KEY_117 to KEY_289 repeats small values in short runs that restart at 0 or
 * 1. Every constant is compile-time, so its value is copied into each reading class, and the class
 * is package-private, so only code in its own package can name them.
 */
class KeyConstants{

		
		/**
		 * KEY_1 to KEY_6 overlap the next block: KEY_1 and KEY_7 are both 0, and so on up to KEY_6
		 * and KEY_12, both 5. A byte read back therefore cannot tell which of the two names it
		 * came from.
		 */
		public static final byte KEY_1 = 0;
		 public static final byte KEY_2 = 1;  
		 public static final byte KEY_3 = 2;  
		 public static final byte KEY_4 = 3;
		 public static final byte KEY_5 = 4;
		 public static final byte KEY_6 = 5;
		 /**
		  * From here to KEY_30, each value is the name's number minus 7, for example KEY_20 is 13.
		  * The same offset returns at KEY_36 (29) and holds through KEY_100 (93).
		  */
		 public static final byte KEY_7 = 0;
		 public static final byte KEY_8 = 1;  
		 public static final byte KEY_9 = 2;
		 public static final byte KEY_10 = 3;
		 public static final byte KEY_11 = 4;
		 public static final byte KEY_12 = 5;
		 public static final byte KEY_13 = 6;
		 public static final byte KEY_14 = 7;
		 public static final byte KEY_15 = 8;
		 public static final byte KEY_16 = 9;
		 public static final byte KEY_17 = 10;
		 public static final byte KEY_18 = 11;
		 public static final byte KEY_19 = 12;  
		 public static final byte KEY_20 = 13;
		 public static final byte KEY_21 = 14;  
		 public static final byte KEY_22 = 15;  
		 public static final byte KEY_23 = 16;  
		 public static final byte KEY_24 = 17; 
		 public static final byte KEY_25 = 18; 
		 public static final byte KEY_26 = 19; 
		 public static final byte KEY_27 = 20;
		 public static final byte KEY_28 = 21;
		 public static final byte KEY_29 = 22;
		 public static final byte KEY_30 = 23;
		 /**
		  * KEY_31 to KEY_35 break the offset: they hold 26, 28, 24, 25 and 27, which still cover
		  * 24 to 28 exactly once. In value order these names run KEY_33, KEY_34, KEY_31, KEY_35,
		  * KEY_32.
		  */
		 public static final byte KEY_31 = 26;
		 public static final byte KEY_32 = 28;
		 public static final byte KEY_33 = 24;
		 public static final byte KEY_34 = 25;
		 public static final byte KEY_35 = 27;
		 public static final byte KEY_36 = 29;
		 public static final byte KEY_37 = 30;
		 public static final byte KEY_38 = 31;  
		 public static final byte KEY_39 = 32; 
		 public static final byte KEY_40 = 33;
		 public static final byte KEY_41 = 34;
		 public static final byte KEY_42 = 35;
		 public static final byte KEY_43 = 36;
		 public static final byte KEY_44 = 37;
		 public static final byte KEY_45 = 38;
		 public static final byte  KEY_46 = 39;  
		 public static final byte  KEY_47 = 40;
		 public static final byte  KEY_48 = 41;
		 public static final byte  KEY_49 = 42;  
		 public static final byte KEY_50 = 43;
		 public static final byte  KEY_51 = 44; 
		 public static final byte  KEY_52 = 45;  
		 public static final byte  KEY_53 = 46;
		 public static final byte KEY_54 = 47;
		 public static final byte  KEY_55 = 48;  
		 public static final byte  KEY_56 = 49;
		 public static final byte  KEY_57 = 50;
		 public static final byte  KEY_58 = 51; 
		 public static final byte  KEY_59 = 52;
		 public static final byte  KEY_60 = 53;
		 public static final byte  KEY_61 = 54;
		 public static final byte KEY_62 = 55;
		 public static final byte  KEY_63 = 56;
		 public static final byte KEY_64 = 57;
		 public static final byte KEY_65 = 58;
		 public static final byte  KEY_66 = 59; 
		 public static final byte  KEY_67 = 60;
		 public static final byte  KEY_68 = 61;
		 public static final byte  KEY_69 = 62; 
		 public static final byte  KEY_70 = 63;
		 public static final byte  KEY_71 = 64;
		 public static final byte  KEY_72 = 65;  
		 public static final byte KEY_73 = 66;  
		 public static final byte KEY_74 = 67;  
		 public static final byte KEY_75 = 68;  
		 public static final byte KEY_76 = 69;  
		 public static final byte KEY_77 = 70;  
		 public static final byte KEY_78 = 71;  
		 public static final byte KEY_79 = 72;  
		 public static final byte KEY_80 = 73;  
		 public static final byte KEY_81 = 74;  
		 public static final byte KEY_82 = 75;  
		 public static final byte KEY_83 = 76; 
		 public static final byte KEY_84 = 77; 
		 public static final byte KEY_85 = 78;
		 public static final byte KEY_86  = 79; 
		 public static final byte KEY_87  = 80; 
		 public static final byte KEY_88  = 81;  
		 public static final byte KEY_89  = 82;
		 public static final byte KEY_90  = 83; 
		 public static final byte KEY_91  = 84;
		 public static final byte KEY_92  = 85;
		 public static final byte KEY_93  = 86;
		 public static final byte KEY_94  = 87;
		 public static final byte KEY_95  = 88; 
		 public static final byte KEY_96  = 89;
		 public static final byte KEY_97  = 90; 
		 public static final byte KEY_98  = 91; 
		 public static final byte KEY_99  = 92; 
		 public static final byte KEY_100  = 93; 
		 /**
		  * KEY_101 and KEY_102 swap 94 and 95. From KEY_103 (96) the minus-7 offset resumes.
		  */
		 public static final byte KEY_101  = 95;
		 public static final byte KEY_102  = 94; 
		 public static final byte KEY_103  = 96; 
		 public static final byte KEY_104  = 97; 
		 public static final byte KEY_105  = 98;
		 public static final byte KEY_106  = 99; 
		 public static final byte KEY_107  = 100;
		 public static final byte KEY_108  = 101; 
		 public static final byte KEY_109  = 102;  
		 public static final byte KEY_110  = 103;
		 /**
		  * KEY_111 to KEY_114 hold 105, 106, 107 and 104, a rotation of 104 to 107. KEY_115 and
		  * KEY_116 return to the offset with 108 and 109.
		  */
		 public static final byte KEY_111  = 105;
		 public static final byte KEY_112  = 106; 
		 public static final byte KEY_113  = 107;  
		 public static final byte KEY_114  = 104;  
		 public static final byte KEY_115  = 108; 
		 /**
		  * 109 is the largest value in the class. A byte constant accepts a constant int only in
		  * -128 to 127, so this block could take 18 more values before its initializers stop
		  * compiling.
		  */
		 public static final byte KEY_116  = 109;  
				
		/**
		 * From here values are small and repeat. KEY_117 to KEY_136 are all 0 except KEY_121,
		 * which is 1, and KEY_137 to KEY_143 then count 1 to 7.
		 */
		public static final byte KEY_117 = 0;
		public static final byte KEY_118 = 0;
		public static final byte KEY_119 = 0;
		public static final byte KEY_120 = 0;
		public static final byte KEY_121 = 1;
		public static final byte KEY_122 = 0;
		public static final byte KEY_123 = 0;
		public static final byte KEY_124 = 0;
		public static final byte KEY_125 = 0;
		public static final byte KEY_126 = 0;
		public static final byte KEY_127 = 0;
		public static final byte KEY_128 = 0;
		public static final byte KEY_129 = 0;
		public static final byte KEY_130 = 0;
		public static final byte KEY_131 = 0;
		public static final byte KEY_132 = 0;
		public static final byte KEY_133 = 0;
		public static final byte KEY_134 = 0;
		public static final byte KEY_135 = 0;
		public static final byte KEY_136 = 0;
		public static final byte KEY_137 = 1;
		public static final byte KEY_138 = 2;
		public static final byte KEY_139 = 3;
		public static final byte KEY_140 = 4;
		public static final byte KEY_141 = 5;
		public static final byte KEY_142 = 6;
		public static final byte KEY_143 = 7;
		public static final byte KEY_144 = 0;
		
		/**
		 * Runs keep restarting: KEY_154 to KEY_159 count 0 to 5, and KEY_160 to KEY_170 count 0 to
		 * 10, the longest count in this block. Many names share each value, so comparing a byte
		 * against these constants cannot separate names with equal values.
		 */
		public static final byte KEY_145 = 1;
		 public static final byte KEY_146 = 0;
		 public static final byte KEY_147 = 0;  
		 public static final byte KEY_148 = 0;  
		 public static final byte KEY_149 = 0; 
		 public static final byte KEY_150 = 1; 
		 public static final byte KEY_151 = 2; 
		 public static final byte KEY_152 = 0;
		 public static final byte KEY_153 = 1; 
		 public static final byte KEY_154 = 0;
		 public static final byte KEY_155 = 1;
		 public static final byte KEY_156 = 2;
		 public static final byte KEY_157 = 3;
		 public static final byte KEY_158 = 4;
		 public static final byte KEY_159 = 5; 
		 public static final byte KEY_160 = 0;
		 public static final byte KEY_161 = 1;
		 public static final byte KEY_162 = 2;
		 public static final byte KEY_163 = 3;
		 public static final byte KEY_164 = 4;
		 public static final byte KEY_165 = 5;
		 public static final byte KEY_166 = 6;   
		 public static final byte KEY_167 = 7;   
		 public static final byte KEY_168 = 8;
		 public static final byte KEY_169 = 9;
		 public static final byte KEY_170 = 10;
		 /**
		  * KEY_171 to KEY_209, thirty-nine names, are all 0.
		  */
		 public static final byte KEY_171 = 0;
		 public static final byte KEY_172 = 0;
		 public static final byte KEY_173 = 0;  
		 public static final byte KEY_174 = 0;  
		 public static final byte KEY_175 = 0; 
		 public static final byte KEY_176 = 0; 
		 public static final byte KEY_177 = 0; 
		 public static final byte KEY_178 = 0;
		 public static final byte KEY_179 = 0; 
		 public static final byte KEY_180 = 0;
		 public static final byte KEY_181 = 0;
		 public static final byte KEY_182 = 0;
		 public static final byte KEY_183 = 0;
		 public static final byte KEY_184 = 0; 
		 public static final byte KEY_185 = 0;
		 public static final byte KEY_186 = 0;
		 public static final byte KEY_187 = 0; 
		 public static final byte KEY_188 = 0;
		 public static final byte KEY_189 = 0; 
		 public static final byte KEY_190 = 0;
		 public static final byte KEY_191 = 0; 
		 public static final byte KEY_192 = 0;
		 public static final byte KEY_193 = 0;
		 public static final byte KEY_194 = 0; 
		 public static final byte KEY_195 = 0;
		 public static final byte KEY_196 = 0; 
		 public static final byte KEY_197 = 0;
		 public static final byte KEY_198 = 0; 
		 public static final byte KEY_199 = 0;	 
		 public static final byte KEY_200 = 0;
		 public static final byte KEY_201 = 0; 
		 public static final byte KEY_202 = 0;
		 public static final byte KEY_203 = 0; 
		 public static final byte KEY_204 = 0;
		 public static final byte KEY_205 = 0;
		 public static final byte KEY_206 = 0;
		 public static final byte KEY_207 = 0; 
		 public static final byte KEY_208 = 0;
		 public static final byte KEY_209 = 0; 
		 /**
		  * KEY_210 to KEY_212 count 1 to 3, and then KEY_213 to KEY_221 drop back to 0.
		  */
		 public static final byte KEY_210 = 1;
		 public static final byte KEY_211 = 2;
		 public static final byte KEY_212 = 3;
		 public static final byte KEY_213 = 0; 
		 public static final byte KEY_214 = 0;
		 public static final byte KEY_215 = 0;
		 public static final byte KEY_216 = 0;
		 public static final byte KEY_217 = 0;
		 public static final byte KEY_218 = 0;
		 public static final byte KEY_219 = 0;
		 public static final byte KEY_220 = 0; 
		 public static final byte KEY_221 = 0;
		 public static final byte KEY_222 = 1;
		 public static final byte KEY_223 = 0;
		 /**
		  * KEY_223 to KEY_228 count 0 to 5 and KEY_229 to KEY_233 count 0 to 4, so values 0 to 4
		  * appear under two adjacent runs of names.
		  */
		 public static final byte KEY_224 = 1;
		 public static final byte KEY_225 = 2;
		 public static final byte KEY_226 = 3; 
		 public static final byte KEY_227 = 4;
		 public static final byte KEY_228 = 5;
		 public static final byte KEY_229 = 0;
		 public static final byte KEY_230 = 1;
		 public static final byte KEY_231 = 2;
		 public static final byte KEY_232 = 3; 
		 public static final byte KEY_233 = 4;
		 public static final byte KEY_234 = 0;
		 public static final byte KEY_235 = 1; 
		 public static final byte KEY_236 = 0;
		 public static final byte KEY_237 = 0;
		 public static final byte KEY_238 = 0;
		 /**
		  * From KEY_236 to KEY_250 the values are 0, apart from single 1s at KEY_239, KEY_242 and
		  * KEY_246.
		  */
		 public static final byte KEY_239 = 1; 
		 public static final byte KEY_240 = 0;
		 public static final byte KEY_241 = 0;
		 public static final byte KEY_242 = 1;
		 public static final byte KEY_243 = 0; 
		 public static final byte KEY_244 = 0;
		 public static final byte KEY_245 = 0;
		 public static final byte KEY_246 = 1;
		 public static final byte KEY_247 = 0; 
		 public static final byte KEY_248 = 0;
		 public static final byte KEY_249 = 0;
		 public static final byte KEY_250 = 0;
		 /**
		  * KEY_251 to KEY_254 count 1 to 4. Later, KEY_262 to KEY_266 count 1 to 5 and KEY_275 to
		  * KEY_278 count 1 to 4, each coming after names set to 0.
		  */
		 public static final byte KEY_251 = 1; 
		 public static final byte KEY_252 = 2;
		 public static final byte KEY_253 = 3;
		 public static final byte KEY_254 = 4;
		 public static final byte KEY_255 = 0; 
		 public static final byte KEY_256 = 0;
		 public static final byte KEY_257 = 0;
		 public static final byte KEY_258 = 0;
		 public static final byte KEY_259= 1; 
		 public static final byte KEY_260 = 0;
		 public static final byte KEY_261 = 0;
		 public static final byte KEY_262 = 1;
		 public static final byte KEY_263 = 2; 
		 public static final byte KEY_264 = 3;
		 public static final byte KEY_265 = 4;
		 public static final byte KEY_266 = 5;
		 public static final byte KEY_267 = 0; 
		 public static final byte KEY_268 = 0;
		 public static final byte KEY_269 = 0;
		 public static final byte KEY_270 = 0;
		 public static final byte KEY_271 = 0; 
		 public static final byte KEY_272 = 0;
		 public static final byte KEY_273 = 0;
		 public static final byte KEY_274 = 0;
		 public static final byte KEY_275 = 1; 
		 public static final byte KEY_276 = 2;
		 public static final byte KEY_277 = 3;
		 public static final byte KEY_278 = 4;
		 /**
		  * The tail alternates short runs: KEY_279 to KEY_281 are 0, 0, 1; KEY_282 to KEY_284
		  * count 0 to 2; KEY_285 to KEY_287 are 0, 0, 1; and KEY_288 and KEY_289 end with 0 and 1.
		  */
		 public static final byte KEY_279 = 0; 
		 public static final byte KEY_280 = 0;
		 public static final byte KEY_281 = 1;
		 public static final byte KEY_282 = 0;
		 public static final byte KEY_283 = 1; 
		 public static final byte KEY_284 = 2;
		 public static final byte KEY_285 = 0;
		 public static final byte KEY_286 = 0;
		 public static final byte KEY_287 = 1; 
		 public static final byte KEY_288 = 0;
		 public static final byte KEY_289 = 1;
		 
		 
			    
}
