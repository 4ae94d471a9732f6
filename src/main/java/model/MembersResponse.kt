package model

import org.json.JSONObject

/** The translators' members list: each item of "data" wraps a member in its own "data". */
class MembersResponse(val data: List<Member>) {
    class Member(val name: String)

    companion object {
        fun parse(json: String): MembersResponse {
            val items = JSONObject(json).getJSONArray("data")
            return MembersResponse((0 until items.length()).map {
                val member = items.getJSONObject(it).getJSONObject("data")
                Member(member.optString("fullName").ifEmpty { member.getString("username") })
            })
        }
    }
}
