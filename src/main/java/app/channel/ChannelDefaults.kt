package app.channel

// Held by ChannelFactory.DEFAULT; it has no members
class ChannelDefaults
