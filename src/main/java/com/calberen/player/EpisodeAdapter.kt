/*
 * Row of a season's episodes, each with its image and "E<n> · title" label in the episode card;
 * taps are reported by position through onClick.
 */
package com.calberen.player

class EpisodeAdapter(onClick: (Int) -> Unit) : ItemAdapter(Mode.SERIES, R.layout.item_episode, onClick)
