package com.raltania.tablo.model.api.data

/**
 * The base interface for every Entity
 */
interface Entity
