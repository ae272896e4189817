/*
 * A marker interface with no members, implemented by route part types such as DrivePart.
 */
package com.talrovan.Intelsys.viewmodels

interface IRoutePart
