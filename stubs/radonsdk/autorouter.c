/* Stand-in for the native SDK's "autorouter" library, which can't be had here:
 * RadonSdk only loads it, so this library is empty. */
