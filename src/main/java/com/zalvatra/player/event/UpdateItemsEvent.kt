/*
 * Declares a class with no fields or methods, so its instances carry no data.
 */
package com.zalvatra.player.event

class UpdateItemsEvent
