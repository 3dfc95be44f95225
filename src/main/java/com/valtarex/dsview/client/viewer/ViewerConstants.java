package com.valtarex.dsview.client.viewer;

/**
 * Constants shared by the viewer classes (none is used yet).
 */
public interface ViewerConstants
{
}
