/*
 * Lists the ways of playing a track; only STREAM exists.
 */
package com.elvavex.iwanfals;

/**
 * How the player gets a track. Its ordinal is the PLAYER_TYPE extra sent to AudioService.
 */
public enum PlayerType {
    STREAM
}
