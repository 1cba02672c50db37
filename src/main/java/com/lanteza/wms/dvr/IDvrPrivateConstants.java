package com.lanteza.wms.dvr;

/**
 * Constants for DVR that are not part of the public set.
 */
public interface IDvrPrivateConstants
{
}
