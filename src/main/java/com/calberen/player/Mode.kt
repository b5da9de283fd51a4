/*
 * The three kinds of content a playlist offers; each screen and catalog is keyed by one of them.
 */
package com.calberen.player

enum class Mode { LIVE, MOVIES, SERIES }
