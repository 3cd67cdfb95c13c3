package com.raltania.alticast
