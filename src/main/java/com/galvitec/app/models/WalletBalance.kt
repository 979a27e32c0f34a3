package com.galvitec.app.models

// Wallet
data class WalletBalance(val balance: Int)
