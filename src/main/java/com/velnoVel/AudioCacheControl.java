package com.velnoVel;

/**
 * The download cache as the screens see it; AudioCacheService implements it.
 */
public interface AudioCacheControl
{
}
