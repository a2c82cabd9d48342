package calldata

enum class CallEventType { accepted, declined, missed, cancelled }
