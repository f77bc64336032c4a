/* Stand-in for the engine's Mono runtime library (libmono). ActivityManager only loads it; the
 * Java side calls nothing in it, so it is empty. */
