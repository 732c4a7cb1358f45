/* Stand-in for the Zixi SDK native library jwrapper: written with the native issue. */
