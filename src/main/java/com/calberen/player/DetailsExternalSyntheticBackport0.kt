/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.calberen.player

class DetailsExternalSyntheticBackport0
